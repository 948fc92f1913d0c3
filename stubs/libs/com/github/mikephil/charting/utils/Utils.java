// Stand-in for the one member of MPAndroidChart's Utils that the app calls (no registry serves the
// library): converts density-independent pixels to pixels with the device's display density.
package com.github.mikephil.charting.utils;

import android.content.res.Resources;

public final class Utils {

    private Utils() {
    }

    public static float convertDpToPixel(float dp) {
        // Needs no Utils.init here; MPAndroidChart returns dp unconverted until init is called.
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }
}
