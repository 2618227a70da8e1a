/*
 * Backs a list of exactly two controller slots, each row showing a title, a device-type spinner
 * and connect and disconnect buttons. The owning fragment pushes DeviceState values in through
 * setDevice or resets them with clear, and getView turns each state into a title and a spinner
 * lock. Connect opens DeviceListActivity with the slot index and chosen type, and the result
 * returns to the fragment under request code 1. Disconnect hands the slot's state to DriverService
 * in an intent.
 */
package com.htc.vr.tools.emulator.Host;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.htc.vr.tools.BluetoothRPC.DeviceListActivity;

public class DeviceAdapter extends BaseAdapter {
    /**
     * Fixed at two slots, and getCount reports this length, so every index argument must be 0 or
     * 1.
     */
    private Item[] mItems = new Item[2];

    /**
     * One spinner adapter, built from the device_types array, is shared by every row.
     */
    private ArrayAdapter<CharSequence> mSpinnerAdapter;

    private DriverActivityFragment mFragment;
    private Context mContext;

    public DeviceAdapter(DriverActivityFragment fragment) {
        mFragment = fragment;
        mContext = mFragment.getContext();

        mSpinnerAdapter = ArrayAdapter.createFromResource(mContext, R.array.device_types, android.R.layout.simple_spinner_item);

        for (int i = 0; i < mItems.length; i++) {
            mItems[i] = new Item();
        }
    }

    public void clear() {
        for ( Item item : mItems) {
            item.state = null;
        }

        notifyDataSetChanged();
    }

    public void setDevice(int index, DeviceState state) {
        mItems[index].state = state;

        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mItems.length;
    }

    @Override
    public Object getItem(int index) {
        return mItems[index];
    }

    @Override
    public long getItemId(int index) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int index, View convertView, ViewGroup parent) {
        Debug.Log("postion:"+index);

        final Item item = mItems[index];

        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.device_item, parent, false);
        }

        // View references and click listeners are rebound on every call, including for recycled
        // rows. Each Item therefore points at the row it was last drawn into, and the listeners
        // carry the current index.
        item.imgView = convertView.findViewById(R.id.item_imageView);
        item.txtTitle = convertView.findViewById(R.id.item_title);

        item.btnConnect = convertView.findViewById(R.id.item_connect_button);
        item.btnConnect.setOnClickListener(new ConnectionButtonListener(index));

        item.btnDisconnect = convertView.findViewById(R.id.item_disconnect_button);
        item.btnDisconnect.setOnClickListener(new DisconnectionButtonListener(index));

        item.spinnerType = convertView.findViewById(R.id.item_type);
        item.spinnerType.setAdapter(mSpinnerAdapter);

        convertView.setTag(item);

        if (item.state != null) {
            DeviceState state = item.state;
            Debug.Log("postion:"+index+" name:"+state.name+" conntectionState:"+state.conntectionState);

            String text;
            // isConnected is checked before isFailToConnected, so a state with both flags shows as
            // connected. The spinner is disabled only while connected, which locks the type of a
            // live link.
            if (state.isConnected) {
                text = mContext.getString(R.string.item_title_connect, index, state.name);
                item.spinnerType.setEnabled(false);
            }
            else {
               if (state.isFailToConnected) {
                text = mContext.getString(R.string.item_title_connect_fail, index);
                item.spinnerType.setEnabled(true);
               }
               else  {
                   text = mContext.getString(R.string.item_title_disconnect, index);
                   item.spinnerType.setEnabled(true);
               }
            }
            item.txtTitle.setText(text);
        }
        else {
            // A slot with no state shows the disconnected title and an enabled spinner.
            item.txtTitle.setText(mContext.getString(R.string.item_title_disconnect, index));
            item.spinnerType.setEnabled(true);
        }

        return convertView;
    }

    public class DisconnectionButtonListener implements View.OnClickListener {
        private int mIndex;

        public DisconnectionButtonListener(int index) {
            mIndex = index;
        }

        @Override
        public void onClick(View view) {
            Debug.Log("[" + mIndex + "] disconnect");

            Item item = mItems[mIndex];

            Intent intent = new Intent(mContext, DriverService.class);

            intent.setAction("com.htc.vr.intent.action.DISCONNECT.BLUETOOTH");
            // item.state is null for a slot that never received a state, and in that case the
            // extra carries null.
            intent.putExtra("com.htc.vr.intent.extra.DATA.STATE", item.state);

            // From API 26 the service is started with startForegroundService, and the service then
            // has to call startForeground promptly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mContext.startForegroundService(intent);
            } else {
                mContext.startService(intent);
            }
        }
    }

    public class ConnectionButtonListener implements View.OnClickListener {
        private int mIndex;

        public ConnectionButtonListener(int index) {
            mIndex = index;
        }

        @Override
        public void onClick(View view) {
            Item item = mItems[mIndex];

            Debug.Log("["+ mIndex +"]" + " connecting " + item.spinnerType.getSelectedItem());

            // Launch the DeviceListActivity to see devices and do scan
            Intent serverIntent = new Intent(mContext, DeviceListActivity.class);

            serverIntent.putExtra(DeviceListActivity.EXTRA_DEVICE_INDEX, mIndex);

            Bundle bundle = new Bundle();
            // Type and position go both inside a nested bundle and as top-level extras, so the
            // receiving activity can read either form.
            bundle.putString("com.htc.vr.intent.extra.DATA.TYPE", item.spinnerType.getSelectedItem().toString());
            bundle.putInt("com.htc.vr.intent.extra.DATA.POSITION", mIndex);
            serverIntent.putExtra("com.htc.vr.intent.extra.DATA", bundle);

            serverIntent.putExtra("com.htc.vr.intent.extra.DATA.TYPE", item.spinnerType.getSelectedItem().toString());
            serverIntent.putExtra("com.htc.vr.intent.extra.DATA.POSITION", mIndex);
            Debug.Log( "onClick " + serverIntent.getBundleExtra("com.htc.vr.intent.extra.DATA"));

            // Started through the fragment so that the fragment's onActivityResult receives the
            // result with request code 1.
            mFragment.startActivityForResult(serverIntent, 1);
        }
    }

    /**
     * Holds one slot's state plus references to the row views it was last bound to.
     */
    class Item {
        ImageView imgView;
        TextView txtTitle;

        Button btnConnect;
        Button btnDisconnect;

        Spinner spinnerType;

        // states
        DeviceState state;
    }
}
