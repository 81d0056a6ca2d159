/*
 * Robolectric tests of the Settings screens and of their effect on the main grid and on the box.
 * One flips three switches and checks both PreferenceUtil and the main layout. One turns on slow
 * IR under Advanced and times the IR packet writes by wrapping the GATT callback. One checks that
 * the switch-input dialog does not keep a pick that was cancelled. Screens are opened through
 * GridRun, each is left with onBackPressed and then run.back, and BjBLE.INSTANCE is closed after
 * every test.
 */
package com.norsanex.bjcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.support.v7.widget.SwitchCompat;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.norsanex.bjble.BjBLE;
import com.norsanex.bjble.BoxStandIn;
import com.norsanex.bjcontrol.constants.AppConstants;
import com.norsanex.bjcontrol.database.DBManager;
import com.norsanex.bjcontrol.model.BJAction;
import com.norsanex.bjcontrol.utils.PreferenceUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PreferenceActivityTest {

    @After
    public void close() {
        BjBLE.INSTANCE.Close();
    }

    @Test(timeout = 60000)
    public void switchesAreStoredAndTheMainGridFollowsThem() throws Exception {
        GridRun run = new GridRun();
        LinearLayout favourites = (LinearLayout) run.main.findViewById(R.id.llFavorites);
        // Counted before any switch changes, as the baseline for the page-mode count further down.
        int shownInScrollMode = favourites.getChildCount();

        PreferenceActivity settings = run.openSettings();
        // Defaults: favourites at the bottom, scroll mode, no speech.
        settings.findViewById(R.id.swFavoriteValued).performClick();
        settings.findViewById(R.id.swScrollValued).performClick();
        settings.findViewById(R.id.swTTSValued).performClick();
        assertFalse(PreferenceUtil.getFavoritePositionBottom());
        assertFalse(PreferenceUtil.getScrollState());
        assertTrue(PreferenceUtil.getTtsState());
        settings.onBackPressed();
        // onBackPressed finishes Settings, and run.back returns to the main grid, which is checked
        // next.
        run.back(settings);

        RelativeLayout.LayoutParams bar = (RelativeLayout.LayoutParams)
                run.main.findViewById(R.id.viewFavorites).getLayoutParams();
        // With favourites on top, the bar has the ALIGN_PARENT_TOP rule and not
        // ALIGN_PARENT_BOTTOM; getRule returns 0 for a rule that is not set.
        assertTrue(bar.getRule(RelativeLayout.ALIGN_PARENT_TOP) != 0);
        assertEquals(0, bar.getRule(RelativeLayout.ALIGN_PARENT_BOTTOM));
        // In page mode the bar also shows Next.
        favourites = (LinearLayout) run.main.findViewById(R.id.llFavorites);
        assertEquals(shownInScrollMode + 1, favourites.getChildCount());

        run.cell("Light").performClick();
        // With speech on, tapping Light must make the application's TextToSpeech speak the title;
        // the shadow keeps the last text spoken.
        assertEquals("Light", shadowOf(BJApplication.getInstance().getTTS()).getLastSpokenText());
    }

    @Test(timeout = 60000)
    public void slowIrFromAdvancedSendsTheIrPacketsAtTheSlowPace() throws Exception {
        BoxStandIn box = BoxStandIn.install(BJApplication.getInstance(), 4);
        final GridRun run = new GridRun();
        box.pairInPreferences();
        // The home's "Light" button plays a learned remote signal.
        DBManager db = new DBManager(run.main);
        // readActions().get(0) is expected to be the Light action from the default content; the
        // assertion checks this before the action is rewritten.
        BJAction action = db.readActions().get(0);
        assertEquals("Light", action.getName());
        // Turns Light into a remote action with switcher 0 and a 13-value signal, long enough that
        // its IR goes out as more than three timed packets.
        action.setType(AppConstants.TYPE_ACTION_REMOTE);
        action.setSwitcher(0);
        int[] signal = new int[13];
        Arrays.fill(signal, 0x55);
        action.setIr(signal);
        db.updateAction(action);
        db.close();

        PreferenceActivity settings = run.openSettings();
        settings.findViewById(R.id.viewPreferenceAdvanced).performClick();
        AdvancedActivity advanced = run.open(settings, AdvancedActivity.class);
        SwitchCompat slowIr = (SwitchCompat) advanced.findViewById(R.id.swSlowIRValued);
        assertFalse(slowIr.isChecked());
        slowIr.performClick();
        assertTrue(PreferenceUtil.getSlowIr());
        advanced.onBackPressed();
        run.back(advanced);
        settings.onBackPressed();
        run.back(settings);
        // Waits for the grid to connect after leaving Settings, so the GATT taken next belongs to
        // the live connection.
        GridRun.waitUntil(() -> BjBLE.INSTANCE.IsConnected());

        // Each IR packet write is timed as the app makes it.
        BluetoothGatt gatt = last(shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(box.mac())).getBluetoothGatts());
        final List<Long> packets = Collections.synchronizedList(new ArrayList<Long>());
        final BluetoothGattCallback boxSide = shadowOf(gatt).getGattCallback();
        // The wrapper passes connection, descriptor and write callbacks on to the callback that
        // was set before, so the flow stays the same. It also records the time of each write whose
        // first byte is 0xCC, which are the IR packets.
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                boxSide.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                boxSide.onDescriptorWrite(g, d, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                if (c.getValue()[0] == (byte) 0xCC) {
                    // System.nanoTime gives a monotonic clock for measuring the gaps.
                    packets.add(System.nanoTime());
                }
                boxSide.onCharacteristicWrite(g, c, status);
            }
        });

        run.cell("Light").performClick();
        // The box is free again once the IR has played out.
        GridRun.waitUntil(() -> GridRun.sent(box.writes(), new byte[]{(byte) 0xFF}) && !BjBLE.INSTANCE.isBusy);
        // More than three packets means at least three gaps are checked.
        assertTrue(packets.size() > 3);
        // Each gap is cut from nanoseconds to whole milliseconds by integer division, e.g.
        // 121,500,000 ns gives 121. The 110 bound leaves 10 ms of slack under the 120 ms slow
        // pause and stays far above the 16 ms normal pause.
        for (int i = 1; i < packets.size(); i++) {
            // The app sleeps 120 ms after each packet at the slow pace, 16 ms otherwise.
            assertTrue((packets.get(i) - packets.get(i - 1)) / 1000000 >= 110);
        }
    }

    @Test(timeout = 60000)
    public void switchInputOpenedAgainStartsWithNoDevicePicked() throws Exception {
        BoxStandIn box = BoxStandIn.install(BJApplication.getInstance(), 4);
        box.pairInPreferences();
        GridRun run = new GridRun();
        PreferenceActivity settings = run.openSettings();

        // A socket picked, then the dialog cancelled.
        settings.findViewById(R.id.viewPreferenceSwitchInput).performClick();
        MaterialDialog first = GridRun.dialog();
        GridRun.pick(first, R.id.edtSelectEnablerDevice, 4);
        // NEGATIVE cancels the dialog, so the device picked here (4) must not carry over when the
        // dialog opens again.
        first.getActionButton(DialogAction.NEGATIVE).performClick();

        // Opened again, only selector C is picked: device 0, selector 2 is code 26.
        settings.findViewById(R.id.viewPreferenceSwitchInput).performClick();
        MaterialDialog second = GridRun.dialog();
        GridRun.pick(second, R.id.edtSelectEnablerSelector, 2);
        GridRun.ok(second);
        // No invalid-values error means the dialog accepted selector 2 with no device picked,
        // which the code lookup treats as device 0.
        assertFalse(GridRun.shows(settings, R.string.error_invalid_values));
        GridRun.waitUntil(() -> GridRun.sent(box.writes(), new byte[]{0x15, 26}));
        // Waits for the dialog to close after the write, so the test ends only once the send is
        // done.
        GridRun.waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * Expects a list that is not empty; an empty one throws IndexOutOfBoundsException.
     */
    private static BluetoothGatt last(List<BluetoothGatt> gatts) {
        return gatts.get(gatts.size() - 1);
    }
}
