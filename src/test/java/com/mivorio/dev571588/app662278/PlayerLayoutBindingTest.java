/*
 * Inflates audio_main in a plain AppCompatActivity and wraps its root in PlayerLayoutBinding. It
 * checks that each field is the same view findViewById returns, that the root is the drawer with
 * the coordinator as its first child, and that the binding stores itself as the root's tag. The
 * recycler must inflate as DetachingRecyclerView, and music_controls must stay an uninflated
 * ViewStub. Inflating the app_bar stub adds the toolbar.
 */
package com.mivorio.dev571588.app662278;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;

import com.mivorio.dev571588.app662278.binding.PlayerLayoutBinding;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlayerLayoutBindingTest {
    @Test
    public void mapsTheViewsOfAudioMainAsTheScreenInflatesIt() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        activity.setContentView(R.layout.audio_main);
        // The layout's root is the first child of the content frame.
        View root = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        PlayerLayoutBinding binding = new PlayerLayoutBinding(null, root);

        assertSame(root, binding.drawerLayout);
        assertSame(binding.drawerLayout.getChildAt(0), binding.coordinatorLayout);
        assertSame(activity.findViewById(R.id.background_image), binding.backgroundImage);
        assertSame(activity.findViewById(R.id.bannerScrimStart), binding.bannerScrimStart);
        assertSame(activity.findViewById(R.id.bannerScrim), binding.bannerScrim);
        assertSame(activity.findViewById(R.id.bannerDivider), binding.bannerDivider);
        assertSame(activity.findViewById(R.id.bannerAdStaticContainer), binding.bannerAdStaticContainer);
        assertSame(activity.findViewById(R.id.contentAdLayout), binding.contentAdLayout);
        assertSame(binding, root.getTag());
        assertTrue(activity.findViewById(R.id.recycler) instanceof DetachingRecyclerView);
        assertTrue(activity.findViewById(R.id.music_controls) instanceof ViewStub);

        ((ViewStub) activity.findViewById(R.id.app_bar)).inflate();
        // The toolbar exists only after the app_bar stub has been inflated.
        assertTrue(activity.findViewById(R.id.toolbar) instanceof Toolbar);
    }
}
