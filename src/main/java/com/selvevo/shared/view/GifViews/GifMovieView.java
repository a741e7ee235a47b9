package com.selvevo.shared.view.GifViews;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The same GIF-playing view under its other name.
 */
public class GifMovieView extends GifDecoderView {

    public GifMovieView(Context context) {
        super(context);
    }

    public GifMovieView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
