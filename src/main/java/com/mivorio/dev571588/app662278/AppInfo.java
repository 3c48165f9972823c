package com.mivorio.dev571588.app662278;

import android.content.Context;

/**
 * The app's name, for texts such as "listening to" when no track plays.
 */
public final class AppInfo {
    private AppInfo() {
    }

    /** The string resource of the app's name. */
    public static int getAppNameRes(Context context) {
        return R.string.app_name;
    }

    public static String getAppName(Context context, int nameRes) {
        return context.getString(nameRes);
    }
}
