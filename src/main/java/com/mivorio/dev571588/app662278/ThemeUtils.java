package com.mivorio.dev571588.app662278;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.ContextThemeWrapper;

/**
 * Colours and styles read from the current theme. The screens tint their player controls with
 * the text colours of the toolbar theme (the theme R.attr.toolbar_theme names).
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The colour a theme attribute holds, 0 if the theme has none. */
    public static int resolveColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }

    /** The resource (such as a style) a theme attribute refers to, 0 if the theme has none. */
    public static int getAttrResourceId(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        int resId = a.getResourceId(0, 0);
        a.recycle();
        return resId;
    }

    /** The context with a theme style laid over its own theme. */
    public static Context getThemedContext(Context context, int style) {
        return new ContextThemeWrapper(context, style);
    }

    /** The theme's primary text colour. */
    public static int getForegroundColor(Context context) {
        return resolveColor(context, android.R.attr.textColorPrimary);
    }

    /**
     * The active colour, dimmed as far as the theme dims its secondary text; the active colour
     * itself if the theme has no secondary text colour.
     */
    public static int getSecondaryColor(Context context, int activeColor) {
        TypedArray a = context.obtainStyledAttributes(new int[] {android.R.attr.textColorSecondary});
        int secondary = a.getColor(0, activeColor);
        a.recycle();
        return (activeColor & 0x00FFFFFF) | (secondary & 0xFF000000);
    }

    /** The colour as the theme shows it disabled: with the theme's disabledAlpha. */
    public static int deriveColor(Context context, int color) {
        TypedArray a = context.obtainStyledAttributes(new int[] {android.R.attr.disabledAlpha});
        float alpha = a.getFloat(0, 1f);
        a.recycle();
        return android.support.v4.graphics.ColorUtils.setAlphaComponent(color, Math.round(Color.alpha(color) * alpha));
    }
}
