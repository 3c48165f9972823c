/*
 * Skips inflation: a bare LinearLayout carries the root tag, and the binding must keep it as
 * rootLayout. It must also accept each of nine variable ids with a value of that id's type, and
 * return false for id 1 with an arbitrary value.
 */
package com.mivorio.dev571588.app662278;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.databinding.ObservableBoolean;
import android.databinding.ObservableInt;
import android.widget.LinearLayout;

import com.mivorio.dev571588.app662278.binding.ListItemBinding;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ListItemBindingTest {
    @Test
    public void takesItsVariablesAndRefusesAnUnknownId() {
        LinearLayout row = new LinearLayout(RuntimeEnvironment.getApplication());
        row.setTag("layout/list_item_0");
        ListItemBinding binding = new ListItemBinding(null, row);
        assertSame(row, binding.rootLayout);

        // Each pair is an id and a value of the type that id takes; id 21 takes the binding
        // itself.
        Object[][] variables = {{30, new MusicItemModel()}, {29, new ObservableBoolean()}, {21, binding},
                {28, new ObservableInt()}, {52, new ObservableInt()}, {54, "Title"}, {51, 2}, {42, 0},
                {26, new MusicTrack()}};
        for (Object[] variable : variables) {
            assertTrue(binding.a((Integer) variable[0], variable[1]));
        }
        assertFalse(binding.a(1, "unknown"));
    }
}
