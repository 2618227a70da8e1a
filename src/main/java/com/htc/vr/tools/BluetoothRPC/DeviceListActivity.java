/*
 * Lets the user pick a Bluetooth device from a list of "name\naddress" rows, filled at once with
 * the bonded devices and later with unbonded ones that an ACTION_FOUND broadcast reports.
 * Discovery runs only after the scan button is pressed. A tap stops discovery and returns
 * RESULT_OK with the starting intent's extras plus the address cut from the end of the row; Back
 * leaves the RESULT_CANCELED set in onCreate. The receiver is registered in onCreate and
 * unregistered in onDestroy.
 */
package com.htc.vr.tools.BluetoothRPC;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.htc.vr.tools.emulator.Host.R;

/**
 * Lists the paired devices, and those that a scan finds. Tapping one returns RESULT_OK with its
 * address in EXTRA_DEVICE_ADDRESS and the extras that this activity was started with.
 */
public class DeviceListActivity extends Activity {
    /**
     * The caller's extras, this one included, are copied into the result, so it comes back to the
     * caller unchanged.
     */
    public static final String EXTRA_DEVICE_INDEX = "device_index";
    public static final String EXTRA_DEVICE_ADDRESS = "device_address";

    // An address is the last 17 characters of an item: "name\naddress"
    private static final int ADDRESS_LENGTH = 17;

    private BluetoothAdapter mBtAdapter;
    private ArrayAdapter<String> mDevices;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only ACTION_FOUND is registered, so every broadcast here carries a device.
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // Paired devices are listed already
            if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
                addDevice(device);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_list);

        // Back returns nothing
        setResult(Activity.RESULT_CANCELED);

        // Rows hold plain strings, so the address must be parsed back out of the text on a tap.
        mDevices = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView list = findViewById(R.id.devices);
        list.setAdapter(mDevices);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Discovery keeps the radio busy, so it is stopped before the caller goes on to
                // connect.
                mBtAdapter.cancelDiscovery();

                String info = mDevices.getItem(position);
                Intent intent = new Intent();
                // Copying the starting intent's extras returns the slot's index, type and
                // position, so the caller can pass the whole result on.
                intent.putExtras(getIntent());
                // For "Phone\n00:11:22:33:44:55" this gives "00:11:22:33:44:55".
                intent.putExtra(EXTRA_DEVICE_ADDRESS, info.substring(info.length() - ADDRESS_LENGTH));

                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });

        findViewById(R.id.button_scan).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancelling first means a second press of Scan starts discovery over.
                mBtAdapter.cancelDiscovery();
                mBtAdapter.startDiscovery();
            }
        });

        registerReceiver(mReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));

        // Set before any tap or scan press can reach the listeners that use it.
        mBtAdapter = getSystemService(BluetoothManager.class).getAdapter();
        for (BluetoothDevice device : mBtAdapter.getBondedDevices()) {
            addDevice(device);
        }
    }

    private void addDevice(BluetoothDevice device) {
        // Same "name\naddress" shape that ADDRESS_LENGTH depends on; rows are not checked for
        // duplicates, so a device reported more than once is added again.
        mDevices.add(device.getName() + "\n" + device.getAddress());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mBtAdapter.cancelDiscovery();
        unregisterReceiver(mReceiver);
    }
}
