package com.selvevo.shared.view;

import android.content.Context;
import android.graphics.Point;
import android.view.Display;
import android.view.WindowManager;

import timber.log.Timber;

/**
 * Print metrics with Timber
 * Timber is setup in this class
 */
public class DisplayMetricsLogger {
    private static boolean treePlanted;

    /**
     * Logs pixel size, dpi, density and dp size at debug level; nothing is returned.
     */
    public static void measure(Context context){
        //getting screen size in pixels
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point screenSizePx = new Point(); // screen size
        display.getSize(screenSizePx);

        android.util.DisplayMetrics metrics = new android.util.DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);


        // A tree is planted before logging, because Timber drops messages when no tree is planted.
        // Once is enough: each tree planted prints every line again.
        if (!treePlanted) {
            Timber.plant(new Timber.DebugTree());
            treePlanted = true;
        }
        Timber.d("screenSize, px: " + screenSizePx.toString());
        Timber.d("metrics: " + metrics.xdpi+","+metrics.ydpi);
        Timber.d("density: " + metrics.density + ",densityDpi=" + metrics.densityDpi);

        //getting screen size in dp
        int h = context.getResources().getConfiguration().screenHeightDp;
        int w = context.getResources().getConfiguration().screenWidthDp;
        // Height is logged before width here, the reverse of the pixel line, which prints x first.
        Timber.d("screenSize, dp: "+ h+", "+ w);
    }
}
