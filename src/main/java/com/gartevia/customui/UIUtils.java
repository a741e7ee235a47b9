/*
 * Static helpers that enable or disable a whole view tree, and that convert between dp and pixels
 * using 160 dpi as the baseline.
 */
package com.gartevia.customui;

import android.view.View;
import android.view.ViewGroup;

public class UIUtils {
    public static void setEnabledRecursively(ViewGroup vg, boolean flag){
        int i = vg.getChildCount();
        // Walks the children from last to first and updates each subtree before its root child.
        // The group vg itself is left unchanged.
        while (--i >= 0){
            View child = vg.getChildAt(i);
            if (child instanceof ViewGroup) {
                UIUtils.setEnabledRecursively((ViewGroup)child, flag);
            }
            child.setEnabled(flag);
        }


    }
    public static int dpToPX(float dpi, int dp){
        //1" = 25.4mm
        //dpi = pixels per inch
        //1pt = 1/72" = dpi/72 pixels
        //dp = dpi/160;
        return (int)((dp * dpi)/160f);
    }
    public static int pxToDP(float dpi, int px){
        return (int)((160 * px)/dpi);
    }
}
