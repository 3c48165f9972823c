/*
 * Runs the app as a launcher would, but under Robolectric, with a local AudioServer serving
 * src/main/assets and every media source lasting one minute, then records each screen it reaches.
 * start() works out which activity to open and hands the intent to show(). show() builds that
 * activity through its lifecycle, runs the ServiceHost, prints the visible texts and writes a PNG.
 * With a -Dtap text, tap() clicks the first matching view, and show() is called again for whatever
 * activity that click started. The host field is set at the top of start(), so show() must not run
 * before it.
 */
package com.mivorio.dev571588.app662278;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import localserver.AudioServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The app's start on Robolectric, its host here (not a test: surefire runs it only when named). It does
 * what a launcher does: starts the MAIN/LAUNCHER activity through its intent, or the activity named by
 * -Dactivity; with -Dtap it taps the item or view showing that text and follows the activity it starts.
 * It prints each screen's texts and writes its PNG under target/. The local AudioServer stands in for
 * the remote hosts the playlists name, and ShadowMediaPlayer for the media decoder.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp")
public class AppStart {
    @Test
    public void start() throws Exception {
        // Started before the try, so the finally block stops it on every exit, including the
        // AssertionError thrown for a tap text that matches nothing.
        AudioServer server = new AudioServer(new File("src/main/assets"), AudioServer.DEFAULT_PORT);
        // The device's media decoder is ShadowMediaPlayer here: every track it is given lasts a minute.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Created before any activity is built, because show() and the tap step both call
        // host.run().
        host = new ServiceHost().bindable(ServiceHost.screenBindings());
        try {
            // Limiting the MAIN/LAUNCHER query to the app's own package means get(0) picks this
            // app's launcher entry; with no such entry, get(0) throws IndexOutOfBoundsException.
            Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(RuntimeEnvironment.getApplication().getPackageName());
            // Normalises -Dactivity: ".Audio187329" and "Audio187329" both become the
            // application's package name plus ".Audio187329", while any other name containing a
            // dot is taken as a full class name.
            String named = System.getProperty("activity", "");
            if (named.isEmpty()) {
                ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager()
                        .queryIntentActivities(intent, 0).get(0);
                named = launcher.activityInfo.name;
            } else if (named.startsWith(".")) {
                named = RuntimeEnvironment.getApplication().getPackageName() + named;
            } else if (!named.contains(".")) {
                named = RuntimeEnvironment.getApplication().getPackageName() + "." + named;
            }
            // Pinning the component lets show() read the class name back through getComponent().
            intent.setClassName(RuntimeEnvironment.getApplication(), named);
            Activity activity = show(intent);
            String tap = System.getProperty("tap", "");
            if (!tap.isEmpty()) {
                // The search starts at the decor view and needs a TextView whose text equals the
                // property exactly, case included.
                if (!tap(activity.getWindow().getDecorView(), tap)) {
                    throw new AssertionError("Nothing shows \"" + tap + "\"");
                }
                host.run();
                // Null when the tap did not start an activity; then only the first screen is
                // printed.
                Intent next = shadowOf(activity).getNextStartedActivity();
                if (next != null) {
                    show(next);
                }
            }
        } finally {
            server.stop();
        }
    }

    private ServiceHost host;

    private Activity show(Intent intent) throws Exception {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup() runs create, start and resume, and visible() attaches the window so the decor
        // view has a laid-out size under the w411dp-h731dp qualifiers.
        Activity activity = Robolectric.buildActivity(type, intent).setup().visible().get();
        host.run();
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + type.getSimpleName() + ": " + activity.getTitle());
        printTexts(root);
        // Bitmap.createBitmap throws IllegalArgumentException for a zero width or height, so this
        // needs the layout that visible() produced.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Named by the activity's simple name, so showing the same activity twice overwrites its
        // picture; FileOutputStream fails if target/ does not exist.
        File png = new File("target", "screen-" + type.getSimpleName() + ".png");
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== picture: " + png.getPath());
        return activity;
    }

    /**
     * Depth-first and in child order; an invisible or gone view skips its whole subtree, and empty
     * texts print nothing.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }

    /**
     * Depth-first search that returns at the first match, so at most one view is clicked.
     */
    private static boolean tap(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            View item = view;
            // Climbs until the parent is an AdapterView or is not a View at all, which happens at
            // the top of the window.
            while (item.getParent() instanceof View && !(item.getParent() instanceof AdapterView)) {
                item = (View) item.getParent();
            }
            if (item.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) item.getParent();
                int position = list.getPositionForView(item);
                // Going through performItemClick with the row's position and id fires the list's
                // item listener the way a real tap on the row would.
                return list.performItemClick(item, position, list.getItemIdAtPosition(position));
            }
            // Outside a list, only the TextView itself is clicked, not a clickable ancestor.
            return view.performClick();
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (tap(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
