/*
 * Plays buttons on the main grid against a BoxStandIn paired with the app and checks, in order,
 * the byte arrays the box receives through run.writes(from, count). The cases are a held button
 * that writes on press and on release, a second tap that waits for the first run to end, a picked
 * address that does not answer, and a tap after the link drops and comes back. The shared
 * BjBLE.INSTANCE singleton is closed after each test so the next test starts without that
 * connection.
 */
package com.norsanex.bjcontrol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.norsanex.bjble.BjBLE;
import com.norsanex.bjble.BoxStandIn;
import com.norsanex.bjcontrol.utils.PreferenceUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayButtonTest {

    @After
    public void close() {
        BjBLE.INSTANCE.Close();
    }

    /**
     * Builds a single-pointer touch at (1, 1) whose down time and event time are both now, and
     * dispatches it straight to the view. It then calls GridRun.idle before the caller checks the
     * writes.
     */
    private static void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 1, 1, 0));
        GridRun.idle();
    }

    @Test(timeout = 60000)
    public void heldButtonSendsItsStartAtPressAndItsStopAtRelease() throws Exception {
        GridRun run = GridRun.withPairedBox();
        // The default Bedroom (home cell 1) holds "Bed up": one enabler, code 129, run "while".
        run.tap(1);

        View bedUp = run.cell(0);
        touch(bedUp, MotionEvent.ACTION_DOWN);
        assertArrayEquals(new byte[]{0x55, (byte) 129}, run.writes(0, 1).get(0));
        // The one-second sleep gives any further write time to arrive; the count must still be 1,
        // which shows the press sends only the start.
        Thread.sleep(1000);
        assertEquals(1, run.box.writes().size());

        touch(bedUp, MotionEvent.ACTION_UP);
        assertArrayEquals(new byte[]{(byte) 0xFF}, run.writes(1, 1).get(0));
        Thread.sleep(1000);
        assertEquals(2, run.box.writes().size());
    }

    @Test(timeout = 60000)
    public void aSecondTapPlaysOnceTheFirstHasEnded() {
        GridRun run = GridRun.withPairedBox();
        // The default Kitchen (home cell 2) holds "Blender": output 1 switched on for 3 s.
        run.tap(2);
        run.tap(1);
        // Waits for the first Blender run's on packet before the second tap, so that tap comes
        // while the 3 s run is still going.
        run.writes(0, 1);
        run.tap(1);
        // Four writes in the order on, off, on, off show that the second run started only after
        // the first run's off packet.
        List<byte[]> writes = run.writes(0, 4);
        byte[] on = {0x11, 0x02};
        byte[] off = {0x11, 0x00};
        assertArrayEquals(on, writes.get(0));
        assertArrayEquals(off, writes.get(1));
        assertArrayEquals(on, writes.get(2));
        assertArrayEquals(off, writes.get(3));
    }

    @Test(timeout = 60000)
    public void tapWhileThePickedBoxDoesNotAnswerShowsASnackbar() throws Exception {
        // Bluetooth LE is on, but the box picked in Settings is not the one in range.
        BoxStandIn box = BoxStandIn.install(RuntimeEnvironment.getApplication(), 4);
        // Stores an address other than box.mac() as the picked box, so the tap finds no device
        // that answers.
        PreferenceUtil.setBjcbleMac("00:11:22:DD:EE:FF");
        GridRun run = new GridRun();
        run.tap(3);

        assertTrue(GridRun.shows(run.main, R.string.ble_disconnected));
        Thread.sleep(1000);
        // Nothing at all reaches the box, even after a second.
        assertEquals(0, box.writes().size());
    }

    @Test(timeout = 60000)
    public void afterADropTheGridConnectsAgainAndATapPlays() {
        GridRun run = GridRun.withPairedBox();
        run.box.dropConnection();
        // After dropConnection the test waits for BjBLE to report a connection again before it
        // taps, so the tap goes to the reconnected box.
        GridRun.waitUntil(() -> BjBLE.INSTANCE.IsConnected());
        // "Light" (home cell 3) is enabler code 28.
        run.tap(3);
        assertArrayEquals(new byte[]{0x55, 28}, run.writes(0, 1).get(0));
    }
}
