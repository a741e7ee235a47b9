package com.selvevo.shared.view.GifViews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.io.InputStream;

/**
 * Plays an animated GIF (for example a raw resource such as R.raw.dots) with the framework's
 * android.graphics.Movie, looping it until release(). The GIF is scaled to fit the view and centred.
 */
public class GifMovieView extends View {

    private Movie movie;
    private long movieStart;
    /**
     * Time between two redraws in milliseconds.
     */
    protected int frameInterval = 50;

    private final Runnable nextFrame = new Runnable() {
        @Override
        public void run() {
            invalidate();
            if (movie != null) {
                postDelayed(this, frameInterval);
            }
        }
    };

    public GifMovieView(Context context) {
        super(context);
        init();
    }

    public GifMovieView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public GifMovieView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Movie does not draw on a hardware-accelerated canvas on older releases.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    /**
     * Decodes the GIF bytes from the stream and starts looping them. The stream is closed. A
     * stream that cannot be decoded leaves the view empty.
     */
    public void playGif(InputStream stream) {
        removeCallbacks(nextFrame);
        try {
            movie = Movie.decodeStream(stream);
        } finally {
            try {
                stream.close();
            } catch (Exception e) {
            } // ignore
        }
        movieStart = SystemClock.uptimeMillis();
        requestLayout();
        invalidate();
        if (movie != null) {
            postDelayed(nextFrame, frameInterval);
        }
    }

    /**
     * Stops the animation and drops the decoded GIF. The view can play another GIF afterwards.
     */
    public void release() {
        removeCallbacks(nextFrame);
        movie = null;
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(nextFrame);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (movie != null) {
            removeCallbacks(nextFrame);
            postDelayed(nextFrame, frameInterval);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = movie != null ? movie.width() : 0;
        int h = movie != null ? movie.height() : 0;
        setMeasuredDimension(resolveSize(w + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(h + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (movie == null || movie.width() <= 0 || movie.height() <= 0) {
            return;
        }
        int duration = movie.duration();
        long elapsed = SystemClock.uptimeMillis() - movieStart;
        movie.setTime(duration > 0 ? (int) (elapsed % duration) : 0);

        float availW = getWidth() - getPaddingLeft() - getPaddingRight();
        float availH = getHeight() - getPaddingTop() - getPaddingBottom();
        float scale = Math.min(availW / movie.width(), availH / movie.height());
        if (scale <= 0) {
            return;
        }
        canvas.save();
        canvas.translate(getPaddingLeft() + (availW - movie.width() * scale) / 2,
                getPaddingTop() + (availH - movie.height() * scale) / 2);
        canvas.scale(scale, scale);
        movie.draw(canvas, 0, 0);
        canvas.restore();
    }
}
