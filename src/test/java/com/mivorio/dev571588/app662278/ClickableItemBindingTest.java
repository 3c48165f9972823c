/*
 * Builds the clickable row by hand, tagging it as data binding expects, so the binding can be made
 * without inflating a layout. It gives the binding an item model and a track, then checks that the
 * icon takes its colours from the model and that the row's clicks and long clicks reach the
 * model's listeners. It then swaps in a new model and checks that a property change on the old one
 * leaves e() false while the same change on the new one makes it true.
 */
package com.mivorio.dev571588.app662278;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.constraint.ConstraintLayout;
import android.view.View;
import android.widget.ImageView;

import com.mivorio.dev571588.app662278.binding.ClickableItemBinding;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ClickableItemBindingTest {
    /**
     * Advances the main looper 20 ms so work posted for the next frame runs before the checks.
     */
    private static void nextFrame() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    @Test
    public void showsTheItemAndForwardsItsClicks() {
        Context context = RuntimeEnvironment.getApplication();
        // The row as data binding tags it: the root is slot 0, the icon slot 1.
        ConstraintLayout row = new ConstraintLayout(context);
        row.setTag("layout/clickable_item_0");
        ImageView icon = new ImageView(context);
        icon.setTag("binding_1");
        row.addView(icon);
        ClickableItemBinding binding = new ClickableItemBinding(null, row);

        final View[] clicked = new View[1];
        final MusicTrack[] clickedTrack = new MusicTrack[1];
        final ImageColorInfo colorInfo = new ImageColorInfo();
        colorInfo.color = Color.RED;
        MusicItemModel item = new MusicItemModel();
        item.backgroundColor = Color.BLUE;
        // The provider ignores its argument, and its red colour info ends up as the icon's
        // background.
        item.colorInfoProvider = which -> colorInfo;
        item.onItemClickListener = (view, track) -> { clicked[0] = view; clickedTrack[0] = track; };
        item.onItemLongClickListener = () -> true;
        MusicTrack track = new MusicTrack();
        // Ids 30 and 26 take the model and the track; the views are only checked after
        // nextFrame().
        assertTrue(binding.a(30, item));
        assertTrue(binding.a(26, track));
        nextFrame();

        assertFalse(binding.e());
        assertEquals(Color.RED, ((ColorDrawable) icon.getBackground()).getColor());
        assertEquals(Color.BLUE, ((ColorDrawable) icon.getDrawable()).getColor());
        assertEquals(Color.WHITE, icon.getImageTintList().getDefaultColor());
        assertTrue(row.performClick());
        assertSame(row, clicked[0]);
        assertSame(track, clickedTrack[0]);
        // The long-click listener returns true, so performLongClick reports it as handled.
        assertTrue(row.performLongClick());

        // A new item takes the property listener: only its changes (here colour info, id 3) rebind.
        MusicItemModel next = new MusicItemModel();
        binding.a(30, next);
        nextFrame();
        item.a(3);
        assertFalse(binding.e());
        next.a(3);
        assertTrue(binding.e());
    }
}
