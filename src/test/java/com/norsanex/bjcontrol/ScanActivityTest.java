/*
 * End-to-end Robolectric test. The box is found by a scan started from Settings, picked and stored
 * as the paired device. Then the switch-input dialog and a main-grid enabler are checked by the
 * bytes the box receives. The pick is confirmed by the firmware version and MAC in PreferenceUtil,
 * and the test waits on conditions instead of sleeping. BjBLE.INSTANCE is closed after the test.
 */
package com.norsanex.bjcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.norsanex.bjble.BjBLE;
import com.norsanex.bjble.BoxStandIn;
import com.norsanex.bjcontrol.utils.PreferenceUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ScanActivityTest {

    @After
    public void close() {
        BjBLE.INSTANCE.Close();
    }

    @Test(timeout = 60000)
    public void pickingTheBoxPairsItThenSwitchInputAndEnablersSendTheirCodes() throws Exception {
        final BoxStandIn box = BoxStandIn.install(RuntimeEnvironment.getApplication(), 4);
        final GridRun run = new GridRun();

        PreferenceActivity settings = run.openSettings();
        settings.findViewById(R.id.viewPreferenceBjcbleMac).performClick();
        final ScanActivity scan = run.open(settings, ScanActivity.class);

        // Advertising starts only once ScanActivity is open, and exactly one row must follow.
        box.advertise();
        GridRun.idle();
        ListView list = (ListView) scan.findViewById(R.id.listScan);
        assertEquals(1, list.getAdapter().getCount());
        // getView with a null convertView builds a new row, so the texts read are the ones the
        // adapter sets for position 0.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(BjBLE.BJBLE_DEVICE_NAME, ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        assertEquals(box.mac(), ((TextView) row.findViewById(android.R.id.text2)).getText().toString());

        // The box answers with its ACK once the app switches its notifications on.
        list.performItemClick(null, 0, 0);
        GridRun.waitUntil(() -> scan.isFinishing());
        // Version 4 is the value given to BoxStandIn.install, so seeing it stored shows the box's
        // reply was read.
        assertEquals(4, PreferenceUtil.getFwVersion());

        run.back(scan);
        assertEquals(box.mac(), PreferenceUtil.getBjcbleMac());
        // The Settings row shows the device name followed by the address in parentheses.
        assertEquals(BjBLE.BJBLE_DEVICE_NAME + " (" + box.mac() + ")",
                ((TextView) settings.findViewById(R.id.tvBjcBle)).getText().toString());

        // Switch input: a socket on selector 1 without a function is refused, and the dialog
        // comes back with what was entered.
        settings.findViewById(R.id.viewPreferenceSwitchInput).performClick();
        MaterialDialog dialog = GridRun.dialog();
        GridRun.pick(dialog, R.id.edtSelectEnablerDevice, 4);
        GridRun.pick(dialog, R.id.edtSelectEnablerSelector, 1);
        GridRun.ok(dialog);
        // The refused entry must show the invalid-values error, and a dialog must be open again
        // after it.
        assertTrue(GridRun.shows(settings, R.string.error_invalid_values));

        MaterialDialog again = GridRun.dialog();
        assertTrue(again.isShowing());
        // Only the function is added in the dialog shown again; device 4 and selector 1 are
        // expected to be still set.
        GridRun.pick(again, R.id.edtSelectEnablerFunction, 0);
        GridRun.ok(again);
        // Socket, selector 1, "on" is code 75.
        GridRun.waitUntil(() -> GridRun.sent(box.writes(), new byte[]{0x15, 75}));
        // The sending dialog closes once the app has let the box go.
        GridRun.waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());

        // Back on the main grid, the "Light" enabler (code 28) goes out too.
        settings.onBackPressed();
        run.back(settings);
        // Waits for the reconnect before the tap.
        GridRun.waitUntil(() -> BjBLE.INSTANCE.IsConnected());
        run.cell("Light").performClick();
        // Also waits for isBusy to clear, so the send is finished before close() runs.
        GridRun.waitUntil(() -> GridRun.sent(box.writes(), new byte[]{0x55, 28}) && !BjBLE.INSTANCE.isBusy);
    }
}
