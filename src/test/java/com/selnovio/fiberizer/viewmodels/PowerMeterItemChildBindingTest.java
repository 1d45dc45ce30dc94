/*
 * Binds a PowerMeterItemChild to the power_meter_item_child layout with the gueei Binder in a bare
 * Robolectric activity. It checks that the checkbox, label and visibility follow the view model
 * both ways.
 */
package com.selnovio.fiberizer.viewmodels;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.selnovio.fiberizer.R;
import com.selnovio.powermeter.OpmModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import gueei.binding.Binder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PowerMeterItemChildBindingTest {

    /** The row's checkbox writes its state to the view model before CheckedChildClick reads it. */
    @Test
    public void checkingTheRowReachesTheDirectionThroughTheLayout() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Binder.init must run before inflating or binding any view.
        Binder.init(activity.getApplication());
        OpmModel.Direction direction = new OpmModel.Direction();
        List<Boolean> clicks = new ArrayList<>();
        // The last argument collects every boolean the row reports, so the order of clicks can be
        // checked.
        PowerMeterItemChild child = new PowerMeterItemChild(false, true, "A->B", "1310", direction, clicks::add);

        ViewGroup row = (ViewGroup) Binder.bindView(activity,
                Binder.inflateView(activity, R.layout.power_meter_item_child, null, false), child);
        // The checkbox is child 0 and the label child 1, so the test depends on that layout order.
        CheckBox checkBox = (CheckBox) row.getChildAt(0);
        assertEquals("A->B", ((TextView) row.getChildAt(1)).getText().toString());
        assertEquals(View.VISIBLE, checkBox.getVisibility());
        assertFalse(checkBox.isChecked());

        // Each click flips the checkbox; the new state reaches both IsCheckedPowerMeterItem and
        // the Direction.
        checkBox.performClick();
        assertTrue(child.IsCheckedPowerMeterItem.get());
        assertTrue(direction.isDirectionChecked);
        checkBox.performClick();
        assertFalse(direction.isDirectionChecked);
        // The callback got true then false, once per click.
        assertEquals(List.of(true, false), clicks);

        child.IsEditModeActive.set(false);
        // Turning edit mode off hides the checkbox as GONE, not just INVISIBLE.
        assertEquals(View.GONE, checkBox.getVisibility());
    }
}
