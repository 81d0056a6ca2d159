// A plain stand-in for the BJ Bluetooth LE box, which is a device and can't be had here.
package com.norsanex.bjble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.norsanex.bjcontrol.utils.PreferenceUtil;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

/**
 * Speaks the box's side of the protocol on Robolectric's Bluetooth shadows: it shows up in a scan,
 * offers the private service, records every write and answers on RX as the box does, a little
 * later and from its own thread, since the app's reads block while they wait.
 */
public class BoxStandIn {

	private static final String MAC = "00:11:22:AA:BB:CC";
	private static final long ANSWER_DELAY = 200;
	private static final byte COMPLETE_LOCAL_NAME = 0x09;

	private static final byte REC_IR = 0x01;
	private static final byte PLAY_CACHE = 0x03;
	private static final byte DATA = (byte) 0xDD;
	private static final byte ACK_PAIRING = (byte) 0xFF;
	private static final byte CACHE_MISS = 0x00;
	// Any first byte other than DATA ends a reply.
	private static final byte END = 0x00;

	private final int fwVersion;
	private final List<byte[]> writes = Collections.synchronizedList(new ArrayList<byte[]>());
	private final List<byte[]> wakeUps = Collections.synchronizedList(new ArrayList<byte[]>());
	private volatile byte[] learnedSignal;
	private volatile boolean paired;

	private final BluetoothGattCharacteristic tx = characteristic(BluetoothLe.UUID_BJCBLE_TX_CHAR,
			BluetoothGattCharacteristic.PROPERTY_WRITE);
	private final BluetoothGattCharacteristic rx = characteristic(BluetoothLe.UUID_BJCBLE_RX_CHAR,
			BluetoothGattCharacteristic.PROPERTY_NOTIFY);
	private final BluetoothGattCharacteristic wk = characteristic(BluetoothLe.UUID_BJCBLE_WK_CHAR,
			BluetoothGattCharacteristic.PROPERTY_WRITE);
	private final BluetoothGattService service = new BluetoothGattService(
			BluetoothLe.UUID_BJCBLE_PRIVATE_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);

	private final BluetoothAdapter adapter;
	private final BluetoothDevice device;
	private BluetoothGatt gatt;
	private BluetoothGattCallback app;

	private BoxStandIn(Context context, int fwVersion) {
		this.fwVersion = fwVersion;
		rx.addDescriptor(new BluetoothGattDescriptor(BluetoothLe.UUID_CLIENT_CHARACTERISTIC_CONFIG,
				BluetoothGattDescriptor.PERMISSION_WRITE));
		service.addCharacteristic(tx);
		service.addCharacteristic(rx);
		service.addCharacteristic(wk);

		shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		shadowOf(adapter).setEnabled(true);
		device = adapter.getRemoteDevice(MAC);
		shadowOf(device).setName(BjBLE.BJBLE_DEVICE_NAME);
		shadowOf(device).setGattConnectionInterceptor(
				new ShadowBluetoothDevice.BluetoothGattConnectionInterceptor() {
					@Override
					public void onNewGattConnection(BluetoothGatt gatt) {
						connected(gatt);
					}
				});
	}

	/**
	 * Turns Bluetooth on, declares BLE and puts the box in range, ready to be scanned and
	 * connected. The box reports fwVersion in its pairing ACK.
	 */
	public static BoxStandIn install(Context context, int fwVersion) {
		return new BoxStandIn(context, fwVersion);
	}

	/**
	 * The box advertises once: every scan running now (startLeScan) sees it, with its name in the
	 * advertising record.
	 */
	public void advertise() {
		byte[] name = BjBLE.BJBLE_DEVICE_NAME.getBytes();
		byte[] record = new byte[name.length + 2];
		record[0] = (byte) (name.length + 1);
		record[1] = COMPLETE_LOCAL_NAME;
		System.arraycopy(name, 0, record, 2, name.length);
		for (BluetoothAdapter.LeScanCallback scan : shadowOf(adapter).getLeScanCallbacks()) {
			scan.onLeScan(device, -50, record);
		}
	}

	public String mac() {
		return MAC;
	}

	/**
	 * Stores the box as paired, so the app connects to it when it starts, and the box sends no
	 * pairing ACK.
	 */
	public void pairInPreferences() {
		paired = true;
		PreferenceUtil.setBjcbleMac(MAC);
		PreferenceUtil.setBjcbleName(BjBLE.BJBLE_DEVICE_NAME);
		PreferenceUtil.setFwVersion(fwVersion);
	}

	/**
	 * The signal the box learns after REC_IR, as the bytes it sends back. Until one is set, the
	 * box waits for a remote that never comes.
	 */
	public void setLearnedSignal(byte[] signal) {
		learnedSignal = signal;
	}

	/** The box drops the link, as when it goes out of range; the app learns it at once. */
	public synchronized void dropConnection() {
		shadowOf(gatt).notifyDisconnection(MAC);
	}

	/** Every write to TX, in order. */
	public List<byte[]> writes() {
		return writes;
	}

	/** Every write to WK, in order. */
	public List<byte[]> wakeUps() {
		return wakeUps;
	}

	// The app's callback is wrapped so that the box sees each write; the connection is answered
	// once connectGatt has returned, as a real link comes up later.
	private void connected(final BluetoothGatt newGatt) {
		final ShadowBluetoothGatt shadow = shadowOf(newGatt);
		shadow.addDiscoverableService(service);
		final BluetoothGattCallback appCallback = shadow.getGattCallback();
		shadow.setGattCallback(new BluetoothGattCallback() {
			@Override
			public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
				appCallback.onConnectionStateChange(g, status, newState);
			}

			@Override
			public void onServicesDiscovered(BluetoothGatt g, int status) {
				appCallback.onServicesDiscovered(g, status);
			}

			@Override
			public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
				received(d.getCharacteristic(), d.getValue());
				appCallback.onDescriptorWrite(g, d, status);
			}

			@Override
			public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
				received(c, c.getValue().clone());
				appCallback.onCharacteristicWrite(g, c, status);
			}
		});
		synchronized (this) {
			gatt = newGatt;
			app = appCallback;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				shadow.notifyConnection(MAC);
			}
		});
	}

	private void received(BluetoothGattCharacteristic c, byte[] value) {
		if (c == wk) {
			wakeUps.add(value);
		} else if (c == rx) {
			// The first time an app switches notifications on, the box pairs with it and sends its
			// ACK; it does not pair again.
			if (!paired && Arrays.equals(value, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
				paired = true;
				answer(new byte[]{ACK_PAIRING, (byte) fwVersion});
			}
		} else if (c == tx) {
			writes.add(value);
			if (value[0] == REC_IR && learnedSignal != null) {
				answer(learnedSignal);
			} else if (value[0] == PLAY_CACHE) {
				answer(new byte[]{CACHE_MISS});
			}
		}
	}

	// Sends data on RX in DATA packets of up to 19 bytes, then the packet that ends the reply.
	private void answer(final byte[] data) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(ANSWER_DELAY);
				} catch (InterruptedException e) {
					return;
				}
				for (int i = 0; i < data.length; i += BjBLE.IR_PACKET_SIZE) {
					int n = Math.min(BjBLE.IR_PACKET_SIZE, data.length - i);
					byte[] packet = new byte[n + 1];
					packet[0] = DATA;
					System.arraycopy(data, i, packet, 1, n);
					notifyRx(packet);
				}
				notifyRx(new byte[]{END});
			}
		}).start();
	}

	private synchronized void notifyRx(byte[] packet) {
		rx.setValue(packet);
		app.onCharacteristicChanged(gatt, rx, packet);
	}

	private static BluetoothGattCharacteristic characteristic(UUID uuid, int properties) {
		return new BluetoothGattCharacteristic(uuid, properties, 0);
	}
}
