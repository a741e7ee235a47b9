package com.selvevo.shared.view.GifViews;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A GIF view whose redraw interval (the time each shown frame stays up) can be set by the caller.
 */
public class GifDecoderView extends GifMovieView {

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
}
