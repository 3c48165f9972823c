/*
 * Starts HomeActivity and fills its list through the shadow. It checks that the list holds 13
 * screen titles from string resources in a fixed order. Tapping position 4 must start the activity
 * class for the title shown there, so list order and launch target agree.
 */
package com.mivorio.dev571588.app662278;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    @Test
    public void listsTheThirteenScreensAndOpensTheOneTapped() {
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = controller.get();
        ListView list = (ListView) home.findViewById(R.id.home_list);
        // Robolectric does no layout, so populateItems makes the child views that getChildAt
        // reads.
        shadowOf(list).populateItems();
        assertEquals(13, list.getCount());
        assertEquals(home.getString(R.string.Audio187329_activity_title), list.getItemAtPosition(0));
        assertEquals(home.getString(R.string.Audio187371_activity_title), list.getItemAtPosition(12));
        assertEquals(home.getString(R.string.Audio187352_activity_title),
                ((TextView) list.getChildAt(4)).getText().toString());

        shadowOf(list).performItemClick(4);
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals("com.mivorio.dev571588.app662278.Audio187352", started.getComponent().getClassName());
    }
}
