package com.mivorio.dev571588.app662278;

import android.content.res.ColorStateList;

/**
 * Colour arithmetic for the bindings.
 */
public final class ColorUtils {

    private ColorUtils() {
    }

    /** Whether light text or icons read better on this colour. */
    public static boolean isDark(int color) {
        return android.support.v4.graphics.ColorUtils.calculateLuminance(color) < 0.5;
    }

    /** The colour made fully opaque. */
    public static int normalizeColor(int color) {
        return color | 0xFF000000;
    }

    /** color for an enabled view, disabledColor for a disabled one. */
    public static ColorStateList createColorStateList(int color, int disabledColor) {
        return new ColorStateList(
                new int[][] {new int[] {-android.R.attr.state_enabled}, new int[0]},
                new int[] {disabledColor, color});
    }
}
