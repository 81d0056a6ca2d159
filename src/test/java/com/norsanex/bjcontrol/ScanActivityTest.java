package com.norsanex.bjcontrol;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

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

@RunWith(RobolectricTestRunner.class)
public class ScanActivityTest {

    @After
    public void close() {
        BjBLE.INSTANCE.Close();
    }

    @Test(timeout = 20000)
    public void pickingTheBoxPairsItAndSettingsStoreIt() throws Exception {
        BoxStandIn box = BoxStandIn.install(RuntimeEnvironment.getApplication(), 4);

        PreferenceActivity settings = Robolectric.buildActivity(PreferenceActivity.class).setup().get();
        ShadowActivity shadowSettings = shadowOf(settings);
        settings.findViewById(R.id.viewPreferenceBjcbleMac).performClick();
        ShadowActivity.IntentForResult started = shadowSettings.getNextStartedActivityForResult();
        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class, started.intent).setup().get();

        box.advertise();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) scan.findViewById(R.id.listScan);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(BjBLE.BJBLE_DEVICE_NAME, ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        assertEquals(box.mac(), ((TextView) row.findViewById(android.R.id.text2)).getText().toString());

        // The box answers with its ACK once the app switches its notifications on.
        list.performItemClick(null, 0, 0);
        while (!scan.isFinishing()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(4, PreferenceUtil.getFwVersion());

        ShadowActivity shadowScan = shadowOf(scan);
        shadowSettings.receiveResult(started.intent, shadowScan.getResultCode(), shadowScan.getResultIntent());
        assertEquals(box.mac(), PreferenceUtil.getBjcbleMac());
        assertEquals(BjBLE.BJBLE_DEVICE_NAME + " (" + box.mac() + ")",
                ((TextView) settings.findViewById(R.id.tvBjcBle)).getText().toString());
    }
}
