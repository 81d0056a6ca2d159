package com.norsanex.bjble;

import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.List;

/**
 * Singleton over BluetoothLe. RecIr, UserRead, AckPairingRead and check_cache_ir share isRecording
 * and mIrRecSignal, so only one of them can wait at a time. The single-command methods write their
 * command only when fwVersion is 2 or higher.
 */
public class BjBLE implements BluetoothLe.OnIrRecFinishedListener {

	// ─── Public Static Fields ───────────────────────────────────────────

	public static final String BJBLE_DEVICE_NAME = "CTRL+";

	public static final String BLE_STATUS_CHANGED_ACTION =
			"com.norsanex.bjble.broadcast.ble_status_changed";

	/**
	 * Used only as the initial capacity of the receive buffer in BluetoothLe; it does not limit
	 * signal length.
	 */
	public static final int IR_SIZE = 3078;
	/**
	 * Payload bytes per IR packet. sendir adds one header byte, so each write is 20 bytes.
	 */
	public static final int IR_PACKET_SIZE = 19;

	// ─── Private Constants ──────────────────────────────────────────────

	// Commands
	private static final byte BJBLE_HEADER_USER_READ    = 0x08;
	private static final byte BJBLE_HEADER_USER_WRITE   = 0x07;
	private static final byte BJBLE_HEADER_TOYBOX       = 0x11;
	private static final byte BJBLE_HEADER_SWITCH_IN    = 0x15;
	private static final byte BJBLE_HEADER_STOP         = (byte) 0xFF;
	private static final byte BJBLE_HEADER_RF           = 0x55;
	private static final byte BJBLE_HEADER_REC_IR       = 0x01;

	/**
	 * IR_DATA carries raw samples for firmware below 3; IR_COMP carries the IrTools-encoded signal
	 * for firmware 3 and above.
	 */
	private static final byte BJBLE_HEADER_IR_DATA      = (byte) 0xDD;
	private static final byte BJBLE_HEADER_IR_COMP      = (byte) 0xCC;

	private static final byte BJBLE_HEADER_PLAY_CACHE   = 0x03;
	/**
	 * check_cache_ir compares only the first reply byte with this. Any other value, or no reply,
	 * counts as a miss.
	 */
	private static final byte BJBLE_CACHE_IR_HIT        = (byte) 0xAA;
	private static final byte BJBLE_CACHE_IR_MISS       = 0x00;

	private static final byte BJBLE_ACK_PAIRING         = (byte) 0xFF;

	// Timing (milliseconds)
	private static final long  PACKET_DELAY_IR        = 16;
	private static final long  PACKET_DELAY_SLOW_IR   = 120;
	/**
	 * Milliseconds per sample, so 1000 samples add 250 ms of waiting after the stop command.
	 */
	private static final double WAIT_FOR_IR_SAMPLE    = 0.25;
	/**
	 * Extra wait after a cache miss on firmware 4 and above. Below version 4, WAIT_FOR_CACHE_OLD
	 * is used instead.
	 */
	private static final long  WAIT_FOR_CACHE          = 1100;
	private static final long  WAIT_FOR_IR_EXTRA       = 800;
	private static final long  WAIT_FOR_CACHE_OLD      = 100;
	/**
	 * Rf() blocks for this total of 460 ms on codes below BJ_CODE_MANTENER.
	 */
	private static final long  WAIT_FOR_RF             = 410 + 50;
	private static final long  WAIT_FOR_RF_STOP        = 100 + 50;

	// RF codes at or above this keep the device busy until RfStop()
	private static final int BJ_CODE_MANTENER = 128;

	// ─── Singleton ──────────────────────────────────────────────────────

	public static final BjBLE INSTANCE = new BjBLE();

	private static final String TAG = BjBLE.class.getSimpleName();

	// ─── State ──────────────────────────────────────────────────────────

	public boolean isBusy = false;
	private volatile boolean isRecording = false;

	private BluetoothLe mBle;
	private String mAddress;
	private List<Integer> mIrRecSignal = null;

	// 0 = unknown (no ACK received yet)
	private int fwVersion = 0;

	// ─── Constructor ────────────────────────────────────────────────────

	private BjBLE() { }

	// ─── Initialization ─────────────────────────────────────────────────

	public Boolean IsBleSupported(Context context) {
		if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			return false;
		}
		return true;
	}

	public Boolean Init(Context c, Object extra) {
		if (mBle == null) {
			mBle = new BluetoothLe(c);
			if (!mBle.initialize()) {
				Log.e(TAG, "Unable to initialize Bluetooth");
				mBle = null;
				return false;
			}
		}
		return true;
	}

	public Boolean IsBleEnabled() {
		if (mBle == null) {
			return false;
		}
		return mBle.isEnabled();
	}

	/**
	 * Returns the firmware version in use, as set by Connect() or
	 * reported by the device in AckPairingRead().
	 */
	public int getFwVersion() {
		return fwVersion;
	}

	// ─── Connection ─────────────────────────────────────────────────────

	/**
	 * Connect to the Bluetooth Smart device.
	 * Pass the firmware version that was previously saved; it is used for
	 * command formatting until AckPairingRead() updates it from the device.
	 */
	public Boolean Connect(String address, int savedFwVersion) {
		mAddress = address;
		fwVersion = savedFwVersion;

		if (mBle != null && mBle.isEnabled()) {
			if (!mBle.connect(mAddress)) {
				Log.e(TAG, "Unable to connected");
				return false;
			}
			Log.v(TAG, "Connecting");
			return true;
		}
		return false;
	}

	public Boolean IsConnected() {
		if (mBle == null) {
			return false;
		}
		return mBle.getState() == BluetoothGatt.STATE_CONNECTED;
	}

	// ─── IR Recording ───────────────────────────────────────────────────

	/**
	 * Starts recording IR. Waits until recording finishes and returns the signal.
	 */
	public List<Integer> RecIr() {
		// Blocks until OnIrRecFinished or RecIrCancel clears isRecording, polling every 250 ms,
		// with no timeout. Returns null when cancelled or when Bluetooth was never initialized.
		final Thread wait = new Thread(new Runnable() {
			public void run() {
				while (isRecording) {
					sleep(250);
				}
			}
		});

		List<Integer> ret = null;

		if (mBle != null) {
			// The old result and buffer are cleared and the listener registered on every call,
			// because BluetoothLe drops the listener after each delivery.
			mIrRecSignal = null;
			mBle.clearIrBuffer();
			mBle.setIrRecFinishedListener(this);

			// The flag is raised before the wake-up and the command. A reply handled earlier would
			// clear it first, then be overwritten here, and the wait would never end.
			isRecording = true;
			mBle.wake(); // send wake-up and wait.

			// Firmware 0 and 1 get only the wake-up. The record command is written from version 2
			// on.
			switch (fwVersion) {
				case 0:		// old
				case 1:
					break;
				default:	// new
					mBle.write(BJBLE_HEADER_REC_IR);
					break;
			}

			// Blocking wait
			wait.start();
			try {
				wait.join();
			} catch (Exception e) {
				;
			}
			ret = mIrRecSignal;
		}

		return ret;
	}

	/**
	 * Clearing isRecording also ends a wait in UserRead or AckPairingRead, since they share the
	 * flag.
	 */
	public void RecIrCancel() {
		if (mBle != null) {
			mBle.write(BJBLE_HEADER_STOP);
			mBle.clearIrBuffer();
			mIrRecSignal = null;
			isRecording = false;
		}
	}

	/**
	 * Called by BluetoothLe when a reception ends. It releases whichever blocking read is waiting.
	 */
	@Override
	public void OnIrRecFinished(List<Integer> signal) {
		mIrRecSignal = signal;
		isRecording = false;
	}

	// ─── RF Control ─────────────────────────────────────────────────────

	/**
	 * Sends an RF code.
	 * Short codes (< BJ_CODE_MANTENER / 128): sends and waits for completion.
	 * Long codes (≥ 128): stays busy until RfStop() is called.
	 */
	public void Rf(Integer bjCode) {
		// Calls made while isBusy is set are dropped silently. Codes of BJ_CODE_MANTENER or more
		// leave isBusy set, so Rf and Ir do nothing until RfStop().
		if (mBle == null || isBusy) {
			return;
		}
		isBusy = true;

		mBle.wake(); // send wake-up and wait.

		switch (fwVersion) {
			case 0:		// old
			case 1:
				break;
			default:	// new
				// byteValue keeps only the low 8 bits, so a code of 200 goes out as 0xC8.
				mBle.write(new byte[]{BJBLE_HEADER_RF, bjCode.byteValue()});
				break;
		}

		Log.v(TAG, "Rf(" + bjCode + ")");

		// This compares the full Integer, not the truncated byte.
		if (bjCode < BJ_CODE_MANTENER) {
			sleep(WAIT_FOR_RF);
			isBusy = false;
		}
	}

	/**
	 * Sends the stop command and releases the busy state.
	 */
	public void RfStop() {
		// Clears isBusy even when no long RF code was active.
		if (mBle != null) {
			Log.v(TAG, "RfStop()");
			mBle.write(BJBLE_HEADER_STOP);
			sleep(WAIT_FOR_RF_STOP);
			isBusy = false;
		}
	}

	// ─── IR Send ────────────────────────────────────────────────────────

	/**
	 * Sends an IR signal, using the device cache when possible.
	 * For FW v3+: signal is encoded with IrTools before sending.
	 * For older firmware: the first element of the signal is dropped.
	 */
	public void Ir(int bjAppId, int bjIrId, List<Integer> signal, boolean slowIr) {
		// Blocks through the whole upload and the playback wait in irCache; isBusy rejects
		// overlapping Rf and Ir calls meanwhile.
		if (mBle == null || signal == null || signal.size() == 0 || isBusy) {
			return;
		}
		isBusy = true;

		Log.v(TAG, "Ir(" + String.valueOf(bjAppId) + "," +
				String.valueOf(bjIrId) + ")");

		// On older firmware the first element is left out of a view of the caller's list, which
		// stays as it is. A one-element signal becomes empty, and irCache then sends nothing.
		if (fwVersion >= 3) {
			// Newer firmware: encode the signal before sending
			signal = IrTools.Encode(signal);
		} else {
			// Older firmware: drop the first element
			signal = signal.subList(1, signal.size());
		}

		// Each value is cut to its low 8 bits.
		byte[] binarySignal = new byte[signal.size()];
		for (int i = 0; i < signal.size(); i++) {
			binarySignal[i] = signal.get(i).byteValue();
		}
		irCache(bjAppId, bjIrId, binarySignal, slowIr);

		isBusy = false;
	}

	// ─── Toys & User Read/Write ─────────────────────────────────────────

	public void ToyBox(int i, boolean up) {
		if (mBle != null) {
			Log.v(TAG, "ToyBox()");
			// Sets bit i when up is true, so i = 3 gives 0x08. An i of 8 or more shifts out and
			// gives 0, and the byte is 0 whenever up is false.
			byte b = (byte) (up ? 1 : 0);
			b <<= i;

			sleep(100);
			mBle.wake(); // send wake-up and wait.

			switch (fwVersion) {
				case 0:		// old
				case 1:
					break;
				default:	// new
					mBle.write(new byte[]{BJBLE_HEADER_TOYBOX, b});
					break;
			}
		}
	}

	public void SwitchInput(Integer index) {
		if (mBle != null) {
			mBle.wake(); // send wake-up and wait.

			switch (fwVersion) {
				case 0:		// old
				case 1:
					break;
				default:	// new
					mBle.write(new byte[]{BJBLE_HEADER_SWITCH_IN, index.byteValue()});
					break;
			}
		}
	}

	public void UserWrite(byte eeprom) {
		if (mBle != null) {
			mBle.wake(); // send wake-up and wait.

			switch (fwVersion) {
				case 0:		// old
				case 1:
					break;
				default:	// new
					mBle.write(new byte[]{BJBLE_HEADER_USER_WRITE, eeprom});
					break;
			}
		}
	}

	/**
	 * Reads one byte through the same receive path as IR recording and blocks until a reply or a
	 * cancel. It returns 0 both for a stored 0 and for a cancel or empty reply.
	 */
	public byte UserRead() {
		byte b = 0;

		final Thread wait = new Thread(new Runnable() {
			public void run() {
				while (isRecording) {
					sleep(250);
				}
			}
		});

		if (mBle != null) {
			mIrRecSignal = null;
			mBle.clearIrBuffer();
			mBle.setIrRecFinishedListener(this);

			isRecording = true;
			mBle.wake(); // send wake-up and wait.

			switch (fwVersion) {
				case 0:		// old
				case 1:
					break;
				default:	// new
					mBle.write(BJBLE_HEADER_USER_READ);
					break;
			}

			// Blocking wait
			wait.start();
			try {
				wait.join();
			} catch (Exception e) {
				;
			}

			// The wait may end without data when the read is cancelled
			if (mIrRecSignal != null && mIrRecSignal.size() > 0) {
				b = (byte) mIrRecSignal.get(0).intValue();
			}
		}

		return b;
	}

	// ─── Pairing / ACK ──────────────────────────────────────────────────

	/**
	 * Waits for the pairing ACK from the device.
	 * The first byte is the ACK; a second byte, if present, is the
	 * firmware version and is stored in fwVersion.
	 * Returns null if Bluetooth was not initialized.
	 */
	public Boolean AckPairingRead() {
		// Writes no command and waits, with no timeout, for the next reception or for
		// AckPairingCancel. Returns null without Bluetooth, and false on cancel or when the first
		// byte is not BJBLE_ACK_PAIRING.
		final Thread wait = new Thread(new Runnable() {
			public void run() {
				while (isRecording) {
					sleep(250);
				}
			}
		});

		if (mBle != null) {
			mIrRecSignal = null;
			mBle.clearIrBuffer();
			mBle.setIrRecFinishedListener(this);

			isRecording = true;
			wait.start();
			try {
				wait.join();
			} catch (Exception e) {
				;
			}

			if (mIrRecSignal != null && mIrRecSignal.size() > 0) {
				byte b = (byte) mIrRecSignal.get(0).intValue();

				// Any reply replaces the version passed to Connect. A one-byte reply leaves it at
				// 0, which selects the oldest command formats.
				fwVersion = 0; // start unknown

				// The value lies between 0 and 255 because BluetoothLe masks each received byte.
				if (mIrRecSignal.size() > 1) {
					// Device sent ACK with version byte
					fwVersion = mIrRecSignal.get(1);
				}

				return b == BJBLE_ACK_PAIRING;
			}

			return false;
		}

		return null;
	}

	/**
	 * Writes nothing to the device. Clearing the shared flag also ends a pending RecIr or UserRead
	 * wait.
	 */
	public void AckPairingCancel() {
		mIrRecSignal = null;
		isRecording = false;
	}

	// ─── Connection Close ───────────────────────────────────────────────

	public void Close() {
		// After Close, mBle is null and every call does nothing until Init creates a new
		// BluetoothLe.
		if (mBle != null) {
			mBle.disconnect();
			mBle = null;
		}
	}

	// ═══════════════════════════════════════════════════════════════════
	//  PRIVATE IMPLEMENTATION
	// ═══════════════════════════════════════════════════════════════════

	/**
	 * Asks the device to play a cached IR signal; on a cache miss the
	 * signal is sent, then the stop command is written and the call
	 * waits for the IR output to finish.
	 */
	private void irCache(int appID, int irID, byte[] signalBinary, boolean EXT) {
		if (signalBinary == null || signalBinary.length == 0 || mBle == null) {
			return;
		}

		mBle.wake(); // send wake-up and wait.

		// Each id goes out big-endian in two bytes, and bits above 16 are dropped. For example,
		// appID 0x1234 becomes 0x12, 0x34.
		byte h1 = (byte) ((appID & 0xFF00) >> 8);
		byte l1 = (byte) (appID & 0x00FF);

		byte h2 = (byte) ((irID & 0xFF00) >> 8);
		byte l2 = (byte) (irID & 0x00FF);

		byte[] cmd = new byte[]{BJBLE_HEADER_PLAY_CACHE, h1, l1, h2, l2};

		// Validate if data is already cached on firmware. On a miss, including a reply timeout, the
		// full signal is uploaded.
		boolean cacheOK = check_cache_ir(cmd);
		Log.v(TAG, cacheOK ? "Cache IR HIT" : "Cache IR MISS");

		if (!cacheOK) {
			// For v3+ the signal passed in has been encoded, so we send
			// BJBLE_HEADER_IR_COMP. For older firmware we send
			// BJBLE_HEADER_IR_DATA.
			if (fwVersion >= 3) {
				sendir(signalBinary, EXT, BJBLE_HEADER_IR_COMP);
			} else {
				sendir(signalBinary, EXT, BJBLE_HEADER_IR_DATA);
			}
		}

		// STOP is written after both a hit and a miss.
		if (mBle != null) {
			mBle.write(BJBLE_HEADER_STOP);

			// Wait for IR finish
			int signalLen;
			if (fwVersion >= 3) {
				// For v3+, get the sample count of the encoded signal
				signalLen = IrTools.GetSignalLen(signalBinary);
			} else {
				signalLen = signalBinary.length;
			}

			// On firmware 4, a miss with 1000 samples waits 1100 + 250 = 1350 ms. On firmware 2, a
			// hit with 1000 bytes waits 800 + 250 = 1050 ms.
			if (fwVersion >= 4) {
				if (!cacheOK) {
					sleep(WAIT_FOR_CACHE);
				}
				sleep((long)(WAIT_FOR_IR_SAMPLE * signalLen));
			} else {
				if (!cacheOK) {
					sleep(WAIT_FOR_CACHE_OLD);
				}
				sleep(WAIT_FOR_IR_EXTRA);
				sleep((long)(WAIT_FOR_IR_SAMPLE * signalLen));
			}
		}
	}

	/**
	 * Writes the cache query once the reply can be received, then waits up to about one second
	 * for the reply. Returns true if the device answered BJBLE_CACHE_IR_HIT.
	 */
	private boolean check_cache_ir(byte[] cmd) {
		// Gives up after 10 polls of 100 ms, about one second, and the result then counts as a
		// miss.
		final Thread wait = new Thread(new Runnable() {
			public void run() {
				int ii = 0;
				while (isRecording && ii < 10) {
					ii++;
					sleep(100);
				}
			}
		});

		boolean ret = false;

		if (mBle != null) {
			mIrRecSignal = null;
			mBle.clearIrBuffer();
			mBle.setIrRecFinishedListener(this);

			isRecording = true;
			mBle.write(cmd);
			wait.start();

			// Blocking wait
			try {
				wait.join();
			} catch (Exception e) {
				;
			}

			if ((mIrRecSignal != null) && (mIrRecSignal.size() > 0)) {
				byte b = (byte) mIrRecSignal.get(0).intValue();
				ret = b == BJBLE_CACHE_IR_HIT;
			}
		}

		return ret;
	}

	/**
	 * Sends a signal in packets of 19 bytes with a header byte (20 total).
	 */
	private void sendir(byte[] signalBinary, boolean EXT, byte header) {
		// The packet count rounds up. For example, 40 bytes make 3 packets, the last holding 2
		// bytes and 17 zero pads.
		int p = signalBinary.length / IR_PACKET_SIZE
				+ (signalBinary.length % IR_PACKET_SIZE != 0 ? 1 : 0);

		int sc = 0;
		// The delay follows each packet and runs once more at the end, so 3 packets at 16 ms wait
		// 64 ms in total.
		long packet_delay = (EXT == true ? PACKET_DELAY_SLOW_IR : PACKET_DELAY_IR);

		for (int j = 0; j < p; j++) {
			byte[] pd = new byte[IR_PACKET_SIZE + 1];
			pd[0] = header;

			for (int i = 0; i < IR_PACKET_SIZE; i++) {
				pd[i + 1] = (sc < signalBinary.length) ? signalBinary[sc] : 0;
				sc++;
			}

			if (mBle != null) {
				mBle.write(pd);
			}

			sleep(packet_delay);
		}

		sleep(packet_delay);
	}

	/**
	 * Interruption is swallowed, so an interrupted wait thread keeps polling.
	 */
	private void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (Exception ex) {
			;
		}
	}

}
