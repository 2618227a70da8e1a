/*
 * Acts as a plugin controller device whose input arrives over a Bluetooth RPC link instead of
 * local hardware. connect builds a BluetoothRPC bound to the private mHandler. The service posts
 * state changes and input messages to that handler, which updates mConnectionState, notifies
 * registered IBluetoothListener objects and forwards buttons, touches, axes, poses and volume
 * steps to the ControllerDevice update methods. setupConfig must run before onRecenter, and
 * createAudioManager must run before any volume message, because both read fields that those calls
 * fill. stop ends the link, reports a loss to every listener and drops the listeners along with
 * any pending handler messages.
 */
package com.htc.vr.tools.emulator.Host;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.PointF;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.htc.vr.sdk.Pose;
import com.htc.vr.sdk.pluginkit.AttributeError;
import com.htc.vr.sdk.pluginkit.ControllerDevice;
import com.htc.vr.tools.BluetoothRPC.BluetoothRPC;
import com.htc.vr.tools.BluetoothRPC.Constants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class ControllerEmulator extends ControllerDevice {

    private String mConnectedDeviceName;

    private BluetoothRPC mRPCService;
    BluetoothDevice mBluetoothDevice;

    private final String TAG = "ControllerEmulator";
    private AudioManager mAudioManager;

    ControllerDevice.Config configure = null;

    /**
     * Set by onStart and cleared by onStop. It gates only analog and pose forwarding; button and
     * touch events pass through regardless of its value.
     */
    AtomicBoolean bIsActive = new AtomicBoolean(false);

    // Connection states: 2 connecting, 3 connected, 4 failed to connect
    AtomicInteger mConnectionState = new AtomicInteger(0);

    /**
     * Used only in log output in this class.
     */
    public int deviceNum = 0;



    public interface IBluetoothListener {
        void onConnecting(ControllerEmulator controller);

        void onConnected(ControllerEmulator controller);

        void onConnectionLost(ControllerEmulator controller);

        void onConnectionFail(ControllerEmulator controller);
    }

    /**
     * The handler and stop iterate this list directly, so a listener must not register or
     * unregister from inside one of its callbacks, or the ArrayList iteration throws
     * ConcurrentModificationException.
     */
    private ArrayList<IBluetoothListener> mConnectionListner = new ArrayList<>();

    public void registerConnectionListener(IBluetoothListener listener) {
        mConnectionListner.add(listener);
    }

    public void unregisterConnectionListener(IBluetoothListener listener) {
        mConnectionListner.remove(listener);
    }

    private int mBatteryStatus = 0;
    /**
     * getFloat returns this value as it is for its one supported attribute; it holds -0.01f until
     * something assigns it.
     */
    private float mBatteryPercentage = -0.01f;

    public void connect(Context context, BluetoothDevice device) {
        // Any earlier service is stopped and dropped first, so two services never post to the same
        // handler at once.
        if (mRPCService != null){
            mRPCService.stop();
            mRPCService = null;
        }

        // Every state and input message from the link arrives at the handler passed here.
        mRPCService = new BluetoothRPC(context, mHandler);
        // Attempt to connect to the device
        mRPCService.connect(device, true);
    }

    public void createAudioManager(Context context) {
        mAudioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
    }

    // Stop the connection service
    public void StopConnect() {
       // Unlike stop, this leaves listeners registered, sends no loss callback and keeps queued
       // handler messages.
       if (mRPCService != null) {
          mRPCService.stop();
          mRPCService = null;
       }
    }

    public int getConntectionState() {
        Debug.Log("state:" + mConnectionState.get());
        return mConnectionState.get();
    }

    public void stop() {
        if (mRPCService != null) {
            mRPCService.stop();
            mRPCService = null;
        }

        // Listeners hear onConnectionLost even if no link was ever established. They are then
        // cleared, so callers must register again before the next connect.
        for (IBluetoothListener listner : mConnectionListner) {
            listner.onConnectionLost(this);
        }

        mConnectionListner.clear();

        // A null token removes every pending message and callback, so queued input or state
        // changes posted before stop are never handled.
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onStart() {
        Debug.Log();
        bIsActive.set(true);

        Debug.Log(" bIsActive:" + bIsActive.get());
    }

    @Override
    public void onStop() {
        Debug.Log();
        bIsActive.set(false);

        Debug.Log(" bIsActive:" + bIsActive.get());
    }

    // The system is requesting a position reset
    @Override
    public void onRecenter() {
        // Reads configure, so setupConfig must have run first. Because setupConfig sets
        // containsRecenter to false, no recenter result is reported.
        Log.d(TAG, "onRecenter");

        // This application does not support responding to position recentering.
        if (configure.containsRecenter) {
            updateRecenterResult(true);
        }
    }

    @Override
    public void onTrackingModeChanged(int mode) {}

    // Return the tweakable properties for the tracked device
    @Override
    public ControllerDevice.Config setupConfig() {
        Debug.Log("deviceNum:" + deviceNum);

        // Built once and cached. Later calls return the same Config object, so any changes made to
        // it persist.
        if (configure == null) {
            configure = new ControllerDevice.Config();

            configure.modelNumber = "00001";
            configure.manufacturerName = "HTC";

            configure.hardwareRevision = "11111";
            configure.deviceProvidesBatteryStatus = false;
            configure.containsRecenter = false;
            configure.contains6Dof = false;
            configure.trackingModelType = 0;
            configure.trackingSystemName = "HTCVR Controller Emulator";
            configure.supportVirDpadSwipeInputId = 16;
            configure.disableVirtualDpad = false;

            // Each ButtonMaskFromId result sets one bit. Ids 0, 1, 2, 9, 16, 17 and 18 give
            // 1+2+4+512+65536+131072+262144 = 459271, which fits in an int, so the cast keeps
            // every bit.
            long SupportedButtonMask = 0;

            SupportedButtonMask |= ButtonMaskFromId(0);
            SupportedButtonMask |= ButtonMaskFromId(1);
            SupportedButtonMask |= ButtonMaskFromId(2);
            SupportedButtonMask |= ButtonMaskFromId(16);
            SupportedButtonMask |= ButtonMaskFromId(17);
            SupportedButtonMask |= ButtonMaskFromId(9);
            SupportedButtonMask |= ButtonMaskFromId(18);

            configure.supportedButton = (int)SupportedButtonMask;

            // Same scheme for ids 9, 16, 17 and 18: 512+65536+131072+262144 = 459264. The touch
            // mask below comes out identical.
            long SupportedAnalogMask = 0;

            SupportedAnalogMask |= ButtonMaskFromId(16);
            SupportedAnalogMask |= ButtonMaskFromId(17);
            SupportedAnalogMask |= ButtonMaskFromId(9);
            SupportedAnalogMask |= ButtonMaskFromId(18);

            configure.supportedAnalog = (int)SupportedAnalogMask;

            long SupportedTouchMask = 0;

            SupportedTouchMask |= ButtonMaskFromId(16);
            SupportedTouchMask |= ButtonMaskFromId(17);
            SupportedTouchMask |= ButtonMaskFromId(9);
            SupportedTouchMask |= ButtonMaskFromId(18);

            configure.supportedTouch = (int)SupportedTouchMask;

            // The keys are exactly the four ids in the analog mask.
            configure.analogType = new HashMap<>();

            configure.analogType.put(17, 2);
            configure.analogType.put(9, 2);

            configure.analogType.put(16, 1);
            configure.analogType.put(18, 1);
        }

        return configure;
    }

    // Return a boolean attribute for the tracked device
    @Override
    public boolean getBoolean(int attribute, AttributeError error) {
        // Starts as true. The two listed attributes return true and leave error untouched, whereas
        // getFloat and getInt reset it. Any other attribute sets error code 4 and returns false.
        boolean ret  = true;

        switch(attribute) {
            case 10109:
                break;
            case 10110:
                break;
            default:
                error.setResult(4);
                ret = false;
                break;
        }
        
        Log.d(TAG, "getBoolean(" + attribute +") = " + ret);

        return ret;
    }

    // Return a float attribute for the tracked device
    @Override
    public float getFloat(int attribute, AttributeError error) {
        Log.d(TAG, "getFloat: " + attribute);
        // Default all errors to NONE
        error.setResult(0);
        // Only the battery percentage is supported
        if (attribute == 1012) {
            Log.d(TAG, "Battery percentage: " + mBatteryPercentage);
            return mBatteryPercentage;
        } else {
            // All other float types are unsupported.
            error.setResult(7);

            return 0.f;
        }
    }

    // Return a integer attribute for the tracked device
    @Override
    public int getInt(int attribute, AttributeError error) {
        Log.d(TAG, "getInt: " + attribute);
        // Default all errors to NONE
        error.setResult(0);
        // Only the battery status is supported
        if (attribute == 10104) {
            Log.d(TAG, "BatteryStatus: " + mBatteryStatus);
            return mBatteryStatus;
        } else {
            // All other int types are unsupported.
            error.setResult(7);

            return 0;
        }
    }

    // Handles messages from the Bluetooth RPC service
    private final Handler mHandler = new Handler() {
        // The no-argument Handler binds to the Looper of the thread that constructs this
        // controller. Construction must therefore happen on a Looper thread, and every message
        // below is handled on that thread, one at a time.
        @Override
        public void handleMessage(Message msg) {
            // Codes without a case here, such as MESSAGE_VIBRATION, MESSAGE_RECONNECT and
            // MESSAGE_COMMAND, fall through the switch and are dropped.
            switch (msg.what) {

                case Constants.MESSAGE_STATE_CHANGE:
                    Debug.Log("setState() " + msg.arg1);
                    // The previous state is captured before it is overwritten so the branches
                    // below react only to real transitions. For example, 3 to 0 counts as a lost
                    // link, while 2 to 0 does nothing.
                    int old = mConnectionState.get();
                    mConnectionState.set(msg.arg1);

                    switch (msg.arg1) {
                        case 3:
                            for (IBluetoothListener listner : mConnectionListner) {
                                listner.onConnected(ControllerEmulator.this);
                            }

                            // Tells the remote side which layout to use by sending the runtime
                            // class name, e.g.
                            // "layout=com.htc.vr.tools.emulator.Host.ControllerEmulator;". A
                            // subclass sends its own name instead.
                            mRPCService.sendCommand(Constants.LAYOUT + "=" + ControllerEmulator.this.getClass().getName() + ";");
                            break;
                        case 2:
                            for (IBluetoothListener listner : mConnectionListner) {
                                listner.onConnecting( ControllerEmulator.this);
                            }
                            break;
                        // States 1 and 0 count as a loss only when coming from 3. Listeners are
                        // told first, then disconnect runs.
                        case 1:
                        case 0:
                            if (old == 3) {
                                for (IBluetoothListener listner : mConnectionListner) {
                                    listner.onConnectionLost(ControllerEmulator.this);
                                }

                                disconnect();
                            }
                            break;
                        // State 4 counts only when coming from 2, i.e. a failed attempt. Here
                        // disconnect runs before listeners hear onConnectionFail, the reverse of
                        // the loss order.
                        case 4:
                            if (old == 2) {
                                disconnect();

                                for (IBluetoothListener listner : mConnectionListner) {
                                    listner.onConnectionFail( ControllerEmulator.this);
                                }
                            }
                            break;
                    }
                    break;
                case Constants.MESSAGE_DEVICE_NAME:
                    // save the connected device's name
                    mConnectedDeviceName = msg.getData().getString(Constants.DEVICE_NAME);
                    break;
                case Constants.MESSAGE_BUTTON:
                    Debug.Log("got a Button: " + msg.arg1);
                    int button = msg.arg1;
                    // Only arg2 == 1 means pressed; any other value, not just 0, releases the
                    // button.
                    if (msg.arg2 == 1) {
                        TrackedDeviceWrapperButtonPressed(button);
                    } else {
                        TrackedDeviceWrapperButtonUnpressed(button);
                    }
                    break;
                case Constants.MESSAGE_TOUCH:
                    int touched = msg.arg1;
                    // Same rule as for buttons: arg2 == 1 touches, and anything else untouches.
                    if (msg.arg2 == 1) {
                        TrackedDeviceWrapperButtonTouched(touched);
                    } else {
                        TrackedDeviceWrapperButtonUntouched(touched);
                    }
                    break;
                case Constants.MESSAGE_ANALOG:
                    Debug.Log("got a ANALOG");
                    int which = msg.arg1;
                    // The service must put a PointF in obj for analog messages, or this cast
                    // throws ClassCastException.
                    PointF axis = (PointF)msg.obj;
                    TrackedDeviceWrapperAxisUpdated(which, axis);
                    break;
                case Constants.MESSAGE_POSE:
                    // obj must hold a Pose for pose messages, for the same reason.
                    Pose pose = (Pose)msg.obj;
                    TrackedDeviceWrapperPoseUpdated(pose);
                    break;
                case Constants.MESSAGE_VOLUME:
                    Debug.Log(" got a VOLUME :  arg1 = " + msg.arg1);
                    // arg1 goes straight to AudioManager.adjustVolume as its direction argument,
                    // with no flags, so createAudioManager must have run first.
                    int index = msg.arg1;
                    TrackedDeviceWrapperAdjustVolume(index);
                    break;
            }
        }
    };

    public String getConnectedDeviceName() { return mConnectedDeviceName; }

    public boolean isConnected(){
        Debug.Log("deviceNum:" + deviceNum + " connectionState:" + mConnectionState.get());

        // Only state 3 counts as connected; isFailToConnected likewise tests for 4 alone.
        return mConnectionState.get() == 3;
    }

    public boolean isFailToConnected() {
        Debug.Log("deviceNum:" + deviceNum + " connectionState:" + mConnectionState.get());

        return mConnectionState.get() == 4;
    }

    @Override
    public boolean triggerVibrator(int which, long millisecond, int intensity) {
        Debug.Log("axis=" + which + ",durationms=" + millisecond +", intensity = " + intensity);
        // Vibration is sent only while connected. intensity is only logged, and the method returns
        // true whether or not anything went out.
        if (mConnectionState.get() == 3) {
            mRPCService.SendVibrationEvent(which, millisecond);
        }
        return true;
    }

    public void TrackedDeviceWrapperButtonPressed(int button) {
        Debug.Log(" bIsActive:" + bIsActive.get() + " button:" + button);

        setButtonPress(true, button, System.nanoTime());
    }

    public void TrackedDeviceWrapperButtonUnpressed(int button) {
        Debug.Log(" bIsActive:" + bIsActive.get() + " button:" + button);

        setButtonPress(false, button, System.nanoTime());
    }

    public void TrackedDeviceWrapperButtonTouched(int button) {
        Debug.Log(" bIsActive:" + bIsActive.get() + " button:" + button);

        setButtonTouch(true, button, System.nanoTime());
    }

    public void TrackedDeviceWrapperButtonUntouched(int button) {
        Debug.Log(" bIsActive:" + bIsActive.get() + " button:" + button);

        setButtonTouch(false, button, System.nanoTime());
    }

    public void TrackedDeviceWrapperAxisUpdated(int which, PointF axis) {
        Debug.Log(" button:" + which + " bIsActive:" + bIsActive.get() + " axis:" + axis);

        // Axis updates received while inactive are discarded, not buffered; poses below follow the
        // same rule.
        if (bIsActive.get()) {
            updateAnalog(which, axis, System.nanoTime());
        }
    }

    public void TrackedDeviceWrapperPoseUpdated(Pose pose) {
        Debug.Log(" bIsActive:" + bIsActive.get());

        if (bIsActive.get()) {
            updatePose(pose, System.nanoTime());
        }
    }

    public void TrackedDeviceWrapperAdjustVolume(int index) {
        Debug.Log(" bIsActive:" + bIsActive.get() + " volume index:" + index);
        mAudioManager.adjustVolume(index, 0);
    }

    // Convert the InputId value into a button mask
    public long ButtonMaskFromId(int id) {
        // The shift is done on an int, so Java takes id modulo 32. Ids 0 to 30 give distinct
        // positive bits, 31 gives a negative value that sign-extends when widened to long, and 32
        // wraps back to 1.
        return 1 << id;
    }
}
