package com.mivorio.dev571588.app662278;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here: it loads no ad and leaves the screen's ad
 * container empty.
 */
public final class AdManager {
    private AdManager() {
    }

    public static void loadAd(Activity activity, LinearLayout container) {
        if (container != null) {
            container.removeAllViews();
        }
    }

    /** Forgets a loaded ad; there is none. */
    public static void reset() {
    }
}
