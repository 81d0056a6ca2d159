package com.norsanex.bjcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.norsanex.bjble.BjBLE;
import com.norsanex.bjble.BoxStandIn;
import com.norsanex.bjcontrol.utils.PreferenceUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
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
        final SettingsRun run = new SettingsRun();

        PreferenceActivity settings = run.openSettings();
        ShadowActivity shadowSettings = shadowOf(settings);
        settings.findViewById(R.id.viewPreferenceBjcbleMac).performClick();
        ShadowActivity.IntentForResult started = shadowSettings.getNextStartedActivityForResult();
        final ScanActivity scan = Robolectric.buildActivity(ScanActivity.class, started.intent).setup().get();

        box.advertise();
        SettingsRun.idle();
        ListView list = (ListView) scan.findViewById(R.id.listScan);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(BjBLE.BJBLE_DEVICE_NAME, ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        assertEquals(box.mac(), ((TextView) row.findViewById(android.R.id.text2)).getText().toString());

        // The box answers with its ACK once the app switches its notifications on.
        list.performItemClick(null, 0, 0);
        SettingsRun.waitFor(() -> scan.isFinishing());
        assertEquals(4, PreferenceUtil.getFwVersion());

        shadowSettings.receiveResult(started.intent, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
        assertEquals(box.mac(), PreferenceUtil.getBjcbleMac());
        assertEquals(BjBLE.BJBLE_DEVICE_NAME + " (" + box.mac() + ")",
                ((TextView) settings.findViewById(R.id.tvBjcBle)).getText().toString());

        // Switch input: a socket on selector 1 without a function is refused, and the dialog
        // comes back with what was entered.
        settings.findViewById(R.id.viewPreferenceSwitchInput).performClick();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        pick(dialog, R.id.edtSelectEnablerDevice, 4);
        pick(dialog, R.id.edtSelectEnablerSelector, 1);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        SettingsRun.idle();
        assertTrue(SettingsRun.shows(settings, R.string.error_invalid_values));

        MaterialDialog again = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(again.isShowing());
        pick(again, R.id.edtSelectEnablerFunction, 0);
        again.getActionButton(DialogAction.POSITIVE).performClick();
        // Socket, selector 1, "on" is code 75.
        SettingsRun.waitFor(() -> SettingsRun.sent(box.writes(), new byte[]{0x15, 75}));
        // The sending dialog closes once the app has let the box go.
        SettingsRun.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());

        // Back on the main grid, the "Light" enabler (code 28) goes out too.
        run.backToMain();
        SettingsRun.waitFor(() -> run.main.getIsBleReady());
        run.cell("Light").findViewById(R.id.viewItemElement).performClick();
        SettingsRun.waitFor(() -> SettingsRun.sent(box.writes(), new byte[]{0x55, 28}) && !BjBLE.INSTANCE.isBusy);
    }

    // Taps a field of the switch-input dialog and the item of the list it opens.
    private static void pick(MaterialDialog dialog, int field, int item) {
        dialog.findViewById(field).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        SettingsRun.idle();
    }
}
