/*
 * Drives the BjBLE singleton against the box installed by BoxStandIn under Robolectric and checks
 * the bytes the box receives, in order. Because BjBLE.INSTANCE is shared by every test, close()
 * shuts it after each one. The first test goes through init, connect, pairing read, one RF code
 * and one IR learn. The second uses firmware 2 to send a stored IR signal twice and checks the
 * caller's list is left as it was.
 */
package com.norsanex.bjble;

import android.content.Context;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BjBLETest {

	@After
	public void close() {
		BjBLE.INSTANCE.Close();
	}

	@Test(timeout = 10000)
	public void pairsThenSendsRfAndLearnsIrOnTheBox() {
		Context context = RuntimeEnvironment.getApplication();
		BoxStandIn box = BoxStandIn.install(context, 4);
		BjBLE ble = BjBLE.INSTANCE;

		assertTrue(ble.IsBleSupported(context));
		assertTrue(ble.Init(context, null));
		assertTrue(ble.IsBleEnabled());
		assertTrue(ble.Connect(box.mac(), 0));
		// Runs what Connect posted to the main looper before IsConnected is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ble.IsConnected());

		assertTrue(ble.AckPairingRead());
		assertEquals(4, ble.getFwVersion());

		ble.Rf(12);
		// The RF command is 0x55 followed by the code, so 12 becomes {0x55, 12}.
		assertArrayEquals(new byte[]{0x55, 12}, box.writes().get(0));

		// Longer than one packet, so the signal comes back in two.
		byte[] signal = new byte[25];
		List<Integer> expected = new ArrayList<Integer>();
		for (int i = 0; i < signal.length; i++) {
			// Values run 0, 10 up to 240; from 130 on the byte is negative, for example (byte) 130
			// is -126, yet RecIr must hand back 130.
			signal[i] = (byte) (i * 10);
			expected.add(i * 10);
		}
		box.setLearnedSignal(signal);
		assertEquals(expected, ble.RecIr());
		// Learning is started by the single byte 0x01, the box's second write after the RF one.
		assertArrayEquals(new byte[]{0x01}, box.writes().get(1));
	}

	@Test(timeout = 20000)
	public void oldFirmwareSendsAStoredSignalWithoutItsFirstValueEachTime() {
		Context context = RuntimeEnvironment.getApplication();
		BoxStandIn box = BoxStandIn.install(context, 2);
		BjBLE ble = BjBLE.INSTANCE;
		ble.Init(context, null);
		ble.Connect(box.mac(), 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ble.AckPairingRead());

		List<Integer> signal = Arrays.asList(9, 5, 6);
		byte[] packet = new byte[20];
		packet[0] = (byte) 0xDD;
		packet[1] = 5;
		packet[2] = 6;
		// Each send makes three writes, so send i starts at write 3*i; doing it twice shows the
		// first value is dropped from every send, not removed from the list.
		for (int i = 0; i < 2; i++) {
			ble.Ir(1, 2, signal, false);
			// The ids 1 and 2 are sent as two big-endian byte pairs: 0,1 and 0,2.
			assertArrayEquals(new byte[]{0x03, 0, 1, 0, 2}, box.writes().get(3 * i));
			assertArrayEquals(packet, box.writes().get(3 * i + 1));
			assertArrayEquals(new byte[]{(byte) 0xFF}, box.writes().get(3 * i + 2));
		}
		assertEquals(Arrays.asList(9, 5, 6), signal);
	}
}
