/*
 * Wraps Android GATT access to one device. initialize obtains the adapter, and connect opens or
 * reuses a GATT connection. The callback then discovers services, picks out the TX, RX and wake
 * characteristics of the private service, and enables notifications. Writes go to TX (or to the
 * wake characteristic for wake) with up to four attempts. RX notifications starting with 0xDD are
 * appended to a shared buffer, and any other RX notification hands a copy of that buffer to a
 * one-shot listener, so callers clear the buffer and set the listener before each request. Every
 * connection state change is stored and broadcast.
 */
package com.norsanex.bjble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BluetoothLe {

	// ─── UUIDs ──────────────────────────────────────────────────────────

	public static final UUID UUID_BJCBLE_PRIVATE_SERVICE =
			UUID.fromString("b7aa43c0-124b-4063-9208-35759cbac524");
	/**
	 * Target of write(); null until service discovery has run, so writes return false before then.
	 */
	public static final UUID UUID_BJCBLE_TX_CHAR =
			UUID.fromString("b7aa43c1-124b-4063-9208-35759cbac524");
	public static final UUID UUID_BJCBLE_RX_CHAR =
			UUID.fromString("b7aa43c2-124b-4063-9208-35759cbac524");
	/**
	 * Target of wake() only.
	 */
	public static final UUID UUID_BJCBLE_WK_CHAR =
			UUID.fromString("b7aa43c3-124b-4063-9208-35759cbac524");
	public static final UUID UUID_CLIENT_CHARACTERISTIC_CONFIG =
			UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	// ─── Constants ──────────────────────────────────────────────────────

	private static final String TAG = BluetoothLe.class.getSimpleName();

	/**
	 * A failed attempt is followed by a 10 ms sleep, so a write that never succeeds costs about 4
	 * × 10 = 40 ms before returning false.
	 */
	private final int MAX_WRITE_ATTEMPTS = 4;

	// ─── Fields ─────────────────────────────────────────────────────────

	private BluetoothManager mBluetoothManager;
	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * Set by connect() and closed and nulled by the callback on disconnection; every write and
	 * notification setup returns early while it is null.
	 */
	private BluetoothGatt mBluetoothGatt;
	/**
	 * Remembered so that a later connect() to the same address can reuse the existing GATT object
	 * instead of creating a new one.
	 */
	private String mBluetoothDeviceAddress;
	private Context mContext;

	// State
	private int mState = BluetoothProfile.STATE_DISCONNECTED;

	// IR Reception
	private ArrayList<Integer> mBuffer;
	/**
	 * One-shot: processIncomingPacket nulls it after firing, so each request must set it again.
	 */
	private OnIrRecFinishedListener mOnIrRecFinishedListener;

	// GATT Characteristics
	private BluetoothGattCharacteristic mBjcTx;
	private BluetoothGattCharacteristic mBjcRx;
	private BluetoothGattCharacteristic mBjcWk;

	// ─── Listener Interface ─────────────────────────────────────────────

	public interface OnIrRecFinishedListener {
		void OnIrRecFinished(List<Integer> signal);
	}

	// ─── GATT Callback ──────────────────────────────────────────────────

	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newstate) {
			// Stored before the branches, so getState() also reports states that none of the
			// branches below handle.
			mState = newstate;
			if (newstate == BluetoothProfile.STATE_CONNECTED) {
				Log.i(TAG, "ConnectionStateChange: Connected to GATT server, " +
						"starting service discovery");
				if (mBluetoothGatt != null) {
					mBluetoothGatt.discoverServices();
				} else {
					Log.e(TAG, "GATT server unavailable");
				}
			} else if (newstate == BluetoothProfile.STATE_DISCONNECTED) {
				Log.i(TAG, "ConnectionStateChange: Disconnected from GATT >server.");
				if (mBluetoothGatt != null) {
					// Because the GATT object is closed and nulled here, the next connect() to the
					// same address opens a fresh connection instead of reusing it.
					mBluetoothGatt.close();
					mBluetoothGatt = null;
				}
			} else if (newstate == BluetoothProfile.STATE_CONNECTING) {
				Log.i(TAG, "ConnectionStateChange: Connecting to GATT server");
			}

			// Broadcast state change
			Intent intent = new Intent(BjBLE.BLE_STATUS_CHANGED_ACTION);
			// The extra holds the BluetoothProfile state value, for example STATE_CONNECTED.
			intent.putExtra("state", mState);
			mContext.sendBroadcast(intent);
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			Log.v(TAG, "Service discovered");
			// The characteristics can only be looked up after discovery completes; until this
			// runs, mBjcTx and mBjcWk stay null.
			findBjcGattService(getSupportedGattServices());
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
								BluetoothGattCharacteristic characteristic) {
			UUID uuid = characteristic.getUuid();

			// Only the RX characteristic carries incoming data.
			if (uuid.equals(UUID_BJCBLE_RX_CHAR)) {
				byte[] data = characteristic.getValue();
				processIncomingPacket(data);
			}
		}
	};

	// ─── Constructor ────────────────────────────────────────────────────

	public BluetoothLe(Context context) {
		mContext = context;
		// Initial capacity only; the list still grows past IR_SIZE if more data arrives.
		mBuffer = new ArrayList<Integer>(BjBLE.IR_SIZE);
	}

	// ─── Initialization ─────────────────────────────────────────────────

	public boolean initialize() {
		// Get a reference to BluetoothAdapter through BluetoothManager.
		if (mBluetoothManager == null) {
			mBluetoothManager = (BluetoothManager) mContext.getSystemService(
					Context.BLUETOOTH_SERVICE);
			if (mBluetoothManager == null) {
				Log.e(TAG, "INIT/CONN: Unable to get BluetoothManager.");
				return false;
			}
			Log.v(TAG, "INIT/CONN: Using new BluetoothManager.");
		}

		// Re-read on every call, even when the manager was cached by an earlier call.
		mBluetoothAdapter = mBluetoothManager.getAdapter();
		if (mBluetoothAdapter == null) {
			Log.e(TAG, "INIT/CONN: Unable to obtain a BluetoothAdapter.");
			return false;
		}

		return true;
	}

	public boolean isEnabled() {
		if (mBluetoothAdapter == null) {
			return false;
		}
		return mBluetoothAdapter.isEnabled();
	}

	public int getState() {
		return mState;
	}

	// ─── Connection Management ───────────────────────────────────────────

	public boolean connect(final String address) {
		if (mBluetoothAdapter == null || address == null) {
			Log.w(TAG, "INIT/CONN: BluetoothAdapter not initialized or " +
					"unspecified address.");
			return false;
		}

		// Previously connected device. Try to reconnect.
		if (mBluetoothDeviceAddress != null &&
				address.equals(mBluetoothDeviceAddress) &&
				mBluetoothGatt != null) {
			Log.v(TAG, "INIT/CONN: Using an existing mBluetoothGatt for " +
					"connection.");

			// Already connected: no new connection is made and true is returned; otherwise the
			// result of reconnecting the existing GATT object is returned.
			if (BluetoothProfile.STATE_CONNECTED ==
					mBluetoothManager.getConnectionState(
							mBluetoothAdapter.getRemoteDevice(
									mBluetoothDeviceAddress),
							BluetoothProfile.GATT)) {
				Log.v(TAG, "INIT/CONN: Already connected.");
			} else {
				Log.v(TAG, "INIT/CONN: Reconnecting.");
				return mBluetoothGatt.connect();
			}

			return true; // already connected.
		}

		final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
		if (device == null) {
			Log.w(TAG, "INIT/CONN: Device not found.  Unable to connect.");
			return false;
		}
		// We want to directly connect to the device, so we are setting the
		// autoConnect parameter to false.
		mBluetoothGatt = device.connectGatt(mContext, false, mGattCallback);
		Log.d(TAG, "INIT/CONN: Creating a new connection.");
		// Recorded only here, so only an address that reached connectGatt can take the reuse path
		// above.
		mBluetoothDeviceAddress = address;

		return true;
	}

	public void disconnect() {
		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			Log.w(TAG, "BluetoothAdapter not initialized");
			return;
		}
		Log.v("INIT/CONN", "disconnect");
		// Only requests disconnection; the GATT object is closed later, when the callback reports
		// STATE_DISCONNECTED.
		mBluetoothGatt.disconnect();
	}

	// ─── Write Operations ────────────────────────────────────────────────

	public boolean write(byte data) {
		return write(new byte[]{data});
	}

	public void clearIrBuffer() {
		// Clearing before each request keeps bytes from earlier notifications out of the next
		// delivered signal.
		if (mBuffer != null && mBuffer.size() != 0) {
			mBuffer.clear();
		}
	}

	public void setIrRecFinishedListener(OnIrRecFinishedListener listener) {
		mOnIrRecFinishedListener = listener;
	}

	public boolean write(byte[] data) {
		return writeCharacteristic(data, mBjcTx);
	}

	/**
	 * Sends wake-up command. Returns true if the write was accepted.
	 */
	public boolean wake() {
		// The 150 ms pause happens only after an accepted write; a failed wake returns at once.
		boolean success = writeCharacteristic(new byte[]{0x55, 0x55}, mBjcWk);
		if (success) {
			try {
				Thread.sleep(150);
			} catch (Exception ex) {
				;
			}
		}
		return success;
	}

	/**
	 * Writes a given characteristic with data, retrying up to
	 * MAX_WRITE_ATTEMPTS times if the write is not accepted.
	 */
	public boolean writeCharacteristic(byte[] data, BluetoothGattCharacteristic ch) {
		if (ch != null) {
			// The value is set before the property check, so it is stored on the characteristic
			// even when the write is refused.
			ch.setValue(data);

			// Get the write properties.
			int test = ch.getProperties();

			// Skip if the property was not write.
			if (((test & BluetoothGattCharacteristic.PROPERTY_WRITE) == 0) &&
					((test & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) == 0)) {
				return false;
			}

			for (int i = 0; i < MAX_WRITE_ATTEMPTS; i++) {
				if (mBluetoothAdapter == null || mBluetoothGatt == null) {
					Log.w(TAG, "BluetoothAdapter not initialized");
					return false;
				}

				// Only a false return is retried; a true return means the write was queued, not
				// that the device received it.
				if (mBluetoothGatt.writeCharacteristic(ch)) {
					return true;
				}

				// Wait and retry
				try { Thread.sleep(10); } catch (InterruptedException e) {}
			}

			Log.e(TAG, "writeCharacteristic failed");
		}

		return false;
	}

	// ─── Private Helpers ────────────────────────────────────────────────

	/**
	 * Receives characteristics' notifications.
	 */
	private void processIncomingPacket(byte packet[]) {
		if (packet == null || packet.length == 0) {
			return;
		}

		// 0xDD is the same value as BJBLE_HEADER_IR_DATA in BjBLE; the header byte itself is not
		// stored.
		if (packet[0] == (byte) 0xDD) { // IR DATA
			// Append the packet's data bytes to the buffer
			for (int i = 1; i < packet.length; i++) {
				// Masking keeps each value in 0..255, so a byte 0xFF is stored as 255 rather than
				// -1.
				mBuffer.add(packet[i] & 0xFF);
			}
		} else {
			// Any other first byte ends the transfer, and the bytes of this ending packet are not
			// added to the buffer.
			Log.v(TAG, "mBuffer OK");

			// fire IR received from buffer
			if (mOnIrRecFinishedListener != null &&
					mBuffer != null && mBuffer.size() > 0) {
				// A copy is handed over, so a later clearIrBuffer() does not empty the list the
				// listener received.
				final List<Integer> signal = new ArrayList<Integer>(mBuffer);
				mOnIrRecFinishedListener.OnIrRecFinished(signal);
				// Cleared so that a second ending packet cannot deliver the same buffer again.
				mOnIrRecFinishedListener = null;
			}
		}
	}

	private List<BluetoothGattService> getSupportedGattServices() {
		if (mBluetoothGatt == null) {
			return null;
		}

		return mBluetoothGatt.getServices();
	}

	/**
	 * Finds the service characteristics and enables notifications on
	 * those that support them.
	 */
	private void findBjcGattService(List<BluetoothGattService> gattServices) {
		if (gattServices == null) {
			Log.d(TAG, "findBjcGattService found no Services");
			return;
		}

		// Reset first so that characteristics from an earlier discovery do not survive a discovery
		// that lacks them.
		mBjcWk = null;
		mBjcRx = null;
		mBjcTx = null;

		for (BluetoothGattService gattService : gattServices) {
			// get the bjc gatt service id
			java.util.UUID uuid = gattService.getUuid();
			if (!uuid.equals(BluetoothLe.UUID_BJCBLE_PRIVATE_SERVICE)) {
				continue;
			}

			List<BluetoothGattCharacteristic> gattCharacteristics =
					gattService.getCharacteristics();

			for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
				uuid = gattCharacteristic.getUuid();
				if (uuid.equals(BluetoothLe.UUID_BJCBLE_TX_CHAR)) {
					mBjcTx = gattCharacteristic;
					Log.d(TAG, "Found BJC TX characteristic");
				} else if (uuid.equals(BluetoothLe.UUID_BJCBLE_RX_CHAR)) {
					mBjcRx = gattCharacteristic;
					Log.d(TAG, "Found BJC RX characteristic");
				} else if (uuid.equals(BluetoothLe.UUID_BJCBLE_WK_CHAR)) {
					mBjcWk = gattCharacteristic;
					Log.d(TAG, "Found BJC WK characteristic");
				}

				// Notifications are enabled for every notifying characteristic of the service, not
				// only RX.
				int pro = gattCharacteristic.getProperties();
				if ((pro & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
					setCharacteristicNotification(gattCharacteristic, true);
					Log.v(TAG, "Charac. con Notification");
				}
				if ((pro & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0) {
					gattCharacteristic.setWriteType(
							BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
				}
				// When both write properties are present, this later call wins and the write type
				// ends up as no-response.
				if ((pro & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0) {
					gattCharacteristic.setWriteType(
							BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
				}
			}

			// Only the first service with the private UUID is used.
			break;
		}

		// A null TX means every later write() returns false.
		if (mBjcTx == null) {
			// No Gatt Service found
			Log.d(TAG, "findBjcGattService found no BJC service");
		}
	}

	private void setCharacteristicNotification(BluetoothGattCharacteristic ch,
											   boolean enabled) {
		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			Log.w(TAG, "BluetoothAdapter not initialized");
			return;
		}

		// Enabling locally only routes notifications to the callback; the descriptor write below
		// also asks the device to send them.
		mBluetoothGatt.setCharacteristicNotification(ch, enabled);

		BluetoothGattDescriptor descriptor =
				ch.getDescriptor(UUID_CLIENT_CHARACTERISTIC_CONFIG);
		if (descriptor != null) {
			descriptor.setValue(
					BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			mBluetoothGatt.writeDescriptor(descriptor);
		}
	}

}
