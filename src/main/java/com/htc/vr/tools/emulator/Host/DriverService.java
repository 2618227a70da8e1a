/*
 * Runs as a foreground service that holds up to two ControllerEmulator instances, one for each
 * slot position. A CONNECT intent stops any emulator already in that slot, makes a new one by
 * reflection from the type extra and starts its link to the address; a DISCONNECT intent calls
 * StopConnect on every emulator whose connected device name equals the DeviceState's name. As each
 * emulator's listener, the service turns connecting, connected, lost and failed into codes 2, 3, 0
 * and 4 and broadcasts them inside this package as ACTION_STATE with the slot position. onDestroy
 * stops every emulator it still holds.
 */
package com.htc.vr.tools.emulator.Host;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.os.IBinder;

import com.htc.vr.tools.BluetoothRPC.DeviceListActivity;

/**
 * Holds the two slots' emulators. CONNECT makes a slot's emulator and links it to the chosen
 * device; DISCONNECT ends the link of the slot that a DeviceState names. Each change of a link is
 * sent back as ACTION_STATE with the slot's position and DeviceState.
 */
public class DriverService extends Service implements ControllerEmulator.IBluetoothListener {
    /**
     * Package-private; DriverActivityFragment registers its receiver for this action.
     */
    static final String ACTION_STATE = "com.htc.vr.intent.action.STATE";

    private static final String CHANNEL_ID = "driver";

    /**
     * Indexed by the position extra; a position other than 0 or 1 throws
     * ArrayIndexOutOfBoundsException in connect.
     */
    private final ControllerEmulator[] mEmulators = new ControllerEmulator[2];

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The notification that onStartCommand posts needs this channel on O and later; creating a
        // channel with an existing id again is allowed.
        getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so it must go to the foreground each time
        startForeground(1, new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
                .setContentTitle(getString(R.string.app_name))
                .build());

        Debug.Log("action:" + intent.getAction());
        // Any other action only brings the service to the foreground.
        if ("com.htc.vr.intent.action.CONNECT.BLUETOOTH".equals(intent.getAction())) {
            connect(intent.getIntExtra("com.htc.vr.intent.extra.DATA.POSITION", 0),
                    intent.getStringExtra("com.htc.vr.intent.extra.DATA.TYPE"),
                    intent.getStringExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS));
        } else if ("com.htc.vr.intent.action.DISCONNECT.BLUETOOTH".equals(intent.getAction())) {
            DeviceState state = intent.getParcelableExtra("com.htc.vr.intent.extra.DATA.STATE");
            for (ControllerEmulator emulator : mEmulators) {
                // Matching is by name, so two slots linked to devices of the same name both stop,
                // and a state with no name stops none.
                if (state != null && emulator != null && state.name != null
                        && state.name.equals(emulator.getConnectedDeviceName())) {
                    emulator.StopConnect();
                }
            }
        }
        // If the process is killed the service is not restarted, so emulators and links are not
        // brought back.
        return START_NOT_STICKY;
    }

    // The type is the class name of the emulator to make
    private void connect(int position, String type, String address) {
        Debug.Log("position:" + position + " type:" + type + " address:" + address);
        // The old emulator is stopped first so that a slot never holds two live links.
        if (mEmulators[position] != null) {
            mEmulators[position].stop();
        }

        ControllerEmulator emulator;
        try {
            // The named class needs a no-argument constructor, e.g. ControllerEmulator's own class
            // name as DeviceListActivity returns it.
            emulator = Class.forName(type).asSubclass(ControllerEmulator.class).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            Debug.Log("no emulator " + type + ": " + e);
            // The slot keeps the previous, already stopped emulator and no state is broadcast.
            return;
        }
        // Set before any link starts, since sendState sends deviceNum as the slot position.
        emulator.deviceNum = position;
        emulator.createAudioManager(this);
        emulator.registerConnectionListener(this);
        mEmulators[position] = emulator;

        BluetoothManager bluetooth = getSystemService(BluetoothManager.class);
        emulator.connect(this, bluetooth.getAdapter().getRemoteDevice(address));
    }

    @Override
    public void onDestroy() {
        for (ControllerEmulator emulator : mEmulators) {
            if (emulator != null) {
                emulator.stop();
            }
        }
        super.onDestroy();
    }

    @Override
    public void onConnecting(ControllerEmulator controller) {
        sendState(controller, 2);
    }

    @Override
    public void onConnected(ControllerEmulator controller) {
        sendState(controller, 3);
    }

    @Override
    public void onConnectionLost(ControllerEmulator controller) {
        sendState(controller, 0);
    }

    @Override
    public void onConnectionFail(ControllerEmulator controller) {
        sendState(controller, 4);
    }

    private void sendState(ControllerEmulator controller, int connectionState) {
        // Code 3 sets isConnected, 4 sets isFailToConnected; 0 and 2 leave both false and are told
        // apart only by conntectionState.
        DeviceState state = new DeviceState();
        state.name = controller.getConnectedDeviceName();
        state.cls = controller.getClass().getName();
        state.isConnected = connectionState == 3;
        state.isFailToConnected = connectionState == 4;
        state.conntectionState = connectionState;

        Intent intent = new Intent(ACTION_STATE);
        // Limited to this package, matching the fragment's not-exported receiver.
        intent.setPackage(getPackageName());
        intent.putExtra("com.htc.vr.intent.extra.DATA.POSITION", controller.deviceNum);
        intent.putExtra("com.htc.vr.intent.extra.DATA.STATE", state);
        sendBroadcast(intent);
    }
}
