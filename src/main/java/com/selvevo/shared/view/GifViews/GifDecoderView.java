package com.selvevo.shared.view.GifViews;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.bumptech.glide.gifdecoder.GifDecoder;
import com.bumptech.glide.gifdecoder.StandardGifDecoder;

import java.io.InputStream;

/**
 * Plays an animated GIF (for example a raw resource such as R.raw.dots) through the GIF decoder,
 * showing its frames in turn and looping until release(). Each frame stays up for its own GIF
 * delay, or for the interval given to setDelay.
 */
public class GifDecoderView extends ImageView {

    /**
     * Gives the decoder new bitmaps and arrays and leaves the ones it drops to the garbage
     * collector, so a frame already shown is never drawn over.
     */
    private static final GifDecoder.BitmapProvider BITMAPS = new GifDecoder.BitmapProvider() {
        @Override
        public Bitmap obtain(int width, int height, Bitmap.Config config) {
            return Bitmap.createBitmap(width, height, config);
        }

        @Override
        public void release(Bitmap bitmap) {
        }

        @Override
        public byte[] obtainByteArray(int size) {
            return new byte[size];
        }

        @Override
        public void release(byte[] bytes) {
        }

        @Override
        public int[] obtainIntArray(int size) {
            return new int[size];
        }

        @Override
        public void release(int[] array) {
        }
    };

    private GifDecoder decoder;
    /**
     * Time each frame stays up in milliseconds; 0 uses the delays stored in the GIF.
     */
    private int frameInterval;

    private final Runnable nextFrame = new Runnable() {
        @Override
        public void run() {
            showNextFrame();
        }
    };

    public GifDecoderView(Context context) {
        super(context);
    }

    public GifDecoderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @param millis time between two shown frames, in milliseconds
     */
    public void setDelay(int millis) {
        frameInterval = millis;
    }

    /**
     * Decodes the GIF from the stream and starts looping its frames. The stream is closed.
     * A stream that cannot be decoded leaves the view empty.
     */
    public void playGif(InputStream stream) {
        release();
        GifDecoder gif = new StandardGifDecoder(BITMAPS);
        gif.read(stream, 0);
        if (gif.getFrameCount() > 0) {
            decoder = gif;
            showNextFrame();
        }
    }

    /**
     * Stops the animation and drops the decoded frames. The view can play another GIF afterwards.
     */
    public void release() {
        removeCallbacks(nextFrame);
        setImageDrawable(null);
        if (decoder != null) {
            decoder.clear();
            decoder = null;
        }
    }

    private void showNextFrame() {
        decoder.advance();
        setImageBitmap(decoder.getNextFrame());
        if (decoder.getFrameCount() > 1) {
            postDelayed(nextFrame, frameInterval > 0 ? frameInterval : decoder.getNextDelay());
        }
    }
}
