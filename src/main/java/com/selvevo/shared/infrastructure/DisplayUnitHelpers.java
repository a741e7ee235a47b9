package com.selvevo.shared.infrastructure;

import android.util.DisplayMetrics;
import android.util.TypedValue;

public class DisplayUnitHelpers {
    // Utility function for converting device-independent pixels (dp) to regular pixels (px) for setting view sizes.
    public static float dipToPx(int dip, DisplayMetrics metrics) {
        int type = TypedValue.COMPLEX_UNIT_DIP;

        // Scales by metrics.density: 10 dp at density 2.0 gives 20.0 px.
        return(TypedValue.applyDimension(type, dip, metrics));
    }
}
