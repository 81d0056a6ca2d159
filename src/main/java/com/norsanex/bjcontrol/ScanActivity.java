package com.norsanex.bjcontrol;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.norsanex.bjble.BjBLE;
import com.norsanex.bjcontrol.utils.PreferenceUtil;

import java.util.ArrayList;

/**
 * Lists the boxes a BLE scan finds. Tapping one connects to it, waits for its pairing ACK, stores
 * the firmware version it reports and returns the device as "DEVICE" with RESULT_OK.
 */
public class ScanActivity extends AppCompatActivity implements BluetoothAdapter.LeScanCallback {

    private BluetoothAdapter mBluetoothAdapter;
    private ArrayList<BluetoothDevice> devices = new ArrayList<>();
    private ArrayAdapter<BluetoothDevice> mAdapter;
    private ListView listScan;
    private MaterialDialog pairingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan);

        getSupportActionBar().setTitle(R.string.scan_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mBluetoothAdapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();

        // Each row shows the box's name over its MAC.
        mAdapter = new ArrayAdapter<BluetoothDevice>(this, android.R.layout.simple_list_item_2, android.R.id.text1, devices) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                ((TextView) view.findViewById(android.R.id.text1)).setText(getItem(position).getName());
                ((TextView) view.findViewById(android.R.id.text2)).setText(getItem(position).getAddress());
                return view;
            }
        };

        listScan = (ListView) findViewById(R.id.listScan);
        listScan.setEmptyView(findViewById(R.id.viewScanEmpty));
        listScan.setAdapter(mAdapter);
        listScan.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                pair(devices.get(position));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
            mBluetoothAdapter.startLeScan(this);
        } else {
            Snackbar.make(listScan, R.string.ble_disabled, Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Leaving the screen ends the scan and any pairing wait, and closes the connection, so the
     * screen the user returns to opens its own.
     */
    @Override
    protected void onPause() {
        super.onPause();

        if (mBluetoothAdapter != null) {
            mBluetoothAdapter.stopLeScan(this);
        }
        BjBLE.INSTANCE.AckPairingCancel();
        BjBLE.INSTANCE.Close();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (BjBLE.BJBLE_DEVICE_NAME.equals(device.getName()) && !devices.contains(device)) {
                    devices.add(device);
                    mAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Connects and waits off the main thread for the box's ACK, which blocks until it comes or is
     * cancelled.
     */
    private void pair(final BluetoothDevice device) {
        mBluetoothAdapter.stopLeScan(this);

        if (!BjBLE.INSTANCE.Init(this, null) || !BjBLE.INSTANCE.Connect(device.getAddress(), PreferenceUtil.getFwVersion())) {
            Snackbar.make(listScan, R.string.ble_disconnected, Snackbar.LENGTH_LONG).show();
            return;
        }

        pairingDialog = new MaterialDialog.Builder(this)
                .title(R.string.scan_pairing_title)
                .content(R.string.scan_pairing_wait)
                .progress(true, 0)
                .cancelable(false)
                .negativeText(android.R.string.cancel)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        BjBLE.INSTANCE.AckPairingCancel();
                    }
                })
                .show();

        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                return BjBLE.INSTANCE.AckPairingRead();
            }

            @Override
            protected void onPostExecute(Boolean paired) {
                pairingDialog.dismiss();
                if (Boolean.TRUE.equals(paired)) {
                    // AckPairingRead has taken the version the box reported.
                    PreferenceUtil.setFwVersion(BjBLE.INSTANCE.getFwVersion());
                    Intent data = new Intent();
                    data.putExtra("DEVICE", device);
                    setResult(RESULT_OK, data);
                    finish();
                } else if (!isFinishing()) {
                    BjBLE.INSTANCE.Close();
                    Snackbar.make(listScan, R.string.scan_pairing_failed, Snackbar.LENGTH_LONG).show();
                }
            }
        }.execute();
    }
}
