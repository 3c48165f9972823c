package com.mivorio.dev571588.app662278;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.ViewGroup;

import com.mivorio.dev571588.app662278.binding.PlayerLayoutBinding;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the playlist screens: lays out the screen through its setContentView() hook, sets up the
 * toolbar from the app_bar stub, navigates Up to the first reachable parent the screen names, hands
 * the screen its toolbar colours once its own onCreate is done, and asks it to load its ad later.
 */
public abstract class MivorioActivity extends AppCompatActivity {
    private Toolbar toolbar;

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    /** Class names of the activities Up may return to, first reachable first. */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    /** The toolbar's background and text colours; -1 for either when there is none. */
    protected abstract void onToolbarSwatchReady(int backgroundColor, int textColor);

    /** Called on the UI thread once the screen is up, to load what can wait, such as an ad. */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        PlayerLayoutBinding binding = new PlayerLayoutBinding(null,
                ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0));
        if (isToolbarEnabled()) {
            binding.appBarStub.getViewStub().inflate();
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null && isParentReachable()) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                }
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int background = -1;
        boolean hasBackground = false;
        TypedValue value = new TypedValue();
        if (getTheme().resolveAttribute(R.attr.colorPrimary, value, true)
                && value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            background = value.data;
            hasBackground = true;
        }
        int text = -1;
        if (hasBackground) {
            text = ColorUtils.isDark(background) ? Color.WHITE : Color.BLACK;
            if (toolbar != null) {
                toolbar.setBackgroundColor(background);
            }
        }
        onToolbarSwatchReady(background, text);
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    protected void setToolbarTitle(int stringRes) {
        setTitle(stringRes);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(stringRes);
        }
    }

    /** Ends a screen's onCreateOptionsMenu(Menu) once it has inflated its menu. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean hasSearch) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            for (String name : getParentClassNamesArray()) {
                if (NavigationChecker.canStart(this, name)) {
                    startActivity(new Intent().setClassName(this, name).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                    break;
                }
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Tells whether a screen has a parent it can return to, that is one of its parent classes that
     * this app declares; the answer is kept per screen class and style.
     */
    public static class NavigationChecker {
        private final Map<String, Boolean> reachable = new HashMap<>();

        public synchronized boolean isReachable(Activity activity, String style) {
            String key = activity.getClass().getName() + "/" + style;
            Boolean known = reachable.get(key);
            if (known == null) {
                known = false;
                for (String name : ((MivorioActivity) activity).getParentClassNamesArray()) {
                    known |= canStart(activity, name);
                }
                reachable.put(key, known);
            }
            return known;
        }

        static boolean canStart(Activity activity, String className) {
            try {
                activity.getPackageManager().getActivityInfo(new ComponentName(activity, className), 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }
    }
}
