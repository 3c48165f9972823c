/*
 * Checks three helpers. A DetachingRecyclerView drops its adapter once removed from its parent. An
 * AnimationStarter starts its animation only on a view that is not GONE. Glide finds
 * GlideConfiguration through the app manifest and decodes as ARGB_8888.
 */
package com.mivorio.dev571588.app662278;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import java.lang.reflect.Method;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ViewHelpersTest {
    @Test
    public void detachingRecyclerViewLetsGoOfItsAdapterWhenDetached() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        // The root is the activity's content, so adding the recycler attaches it to a window and
        // removing it detaches it.
        activity.setContentView(root);
        DetachingRecyclerView recycler = new DetachingRecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        recycler.setAdapter(new OneRowAdapter());
        root.addView(recycler);
        assertNotNull(recycler.getAdapter());

        root.removeView(recycler);
        // Nothing but the removal ran between these checks, so detaching alone cleared the
        // adapter.
        assertNull(recycler.getAdapter());
    }

    @Test
    public void animationStarterStartsTheAnimationOnlyOnAViewThatIsNotGone() {
        Context context = RuntimeEnvironment.getApplication();
        View shown = new View(context);
        Animation animation = new AlphaAnimation(0f, 1f);
        new AnimationStarter(shown, animation).run();
        // getAnimation returns the animation the view was given, so the same instance proves it
        // was started on the shown view.
        assertSame(animation, shown.getAnimation());

        View gone = new View(context);
        gone.setVisibility(View.GONE);
        new AnimationStarter(gone, new AlphaAnimation(0f, 1f)).run();
        // A GONE view is left without any animation.
        assertNull(gone.getAnimation());
    }

    @Test
    public void glideFindsTheConfigurationThroughTheManifestAndDecodesArgb8888() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        List<GlideModule> modules = new ManifestParser(context).parse();
        // Exactly one module is declared in the manifest, and it must be the app's configuration.
        assertEquals(1, modules.size());
        assertTrue(modules.get(0) instanceof GlideConfiguration);

        // getDecodeFormat is not public, so reflection reads the format that Glide.get set up from
        // the configuration.
        Method decodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
        decodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.invoke(Glide.get(context)));
    }

    /**
     * The smallest adapter the recycler accepts: one row holding an empty TextView. That is enough
     * to tell whether the adapter is still set.
     */
    private static final class OneRowAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new RecyclerView.ViewHolder(new TextView(parent.getContext())) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        }

        @Override
        public int getItemCount() {
            return 1;
        }
    }
}
