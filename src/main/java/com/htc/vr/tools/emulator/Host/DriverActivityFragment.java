package com.htc.vr.tools.emulator.Host;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

/**
 * Shows the two device slots. DeviceListActivity's pick starts the connection in DriverService,
 * which sends each slot's DeviceState back here.
 */
public class DriverActivityFragment extends Fragment {

    private DeviceAdapter mAdapter;

    private final BroadcastReceiver mStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            DeviceState state = intent.getParcelableExtra("com.htc.vr.intent.extra.DATA.STATE");
            mAdapter.setDevice(intent.getIntExtra("com.htc.vr.intent.extra.DATA.POSITION", 0), state);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mAdapter = new DeviceAdapter(this);

        ListView list = new ListView(getContext());
        list.setAdapter(mAdapter);

        getContext().registerReceiver(mStateReceiver, new IntentFilter(DriverService.ACTION_STATE),
                Context.RECEIVER_NOT_EXPORTED);
        return list;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getContext().unregisterReceiver(mStateReceiver);
    }

    // Request code 1 is DeviceAdapter's pick of a device for a slot
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Debug.Log("requestCode:" + requestCode + " resultCode:" + resultCode);
        if (requestCode != 1 || resultCode != Activity.RESULT_OK) {
            return;
        }

        // The result holds the address, the type and the position
        Intent intent = new Intent(getContext(), DriverService.class);
        intent.setAction("com.htc.vr.intent.action.CONNECT.BLUETOOTH");
        intent.putExtras(data);
        // minSdkVersion is 26, so this is always O or later
        getContext().startForegroundService(intent);
    }
}
