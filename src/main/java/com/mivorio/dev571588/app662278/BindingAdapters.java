package com.mivorio.dev571588.app662278;

import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * View setters the bindings call.
 */
public final class BindingAdapters {

    private BindingAdapters() {
    }

    /** A null drawable clears the background. */
    public static void setBackgroundDrawable(View view, Drawable drawable) {
        view.setBackground(drawable);
    }
}
