/*
 * Shared integer message codes and string keys that link the Bluetooth RPC service to its handler.
 * ControllerEmulator switches on the MESSAGE_ codes in msg.what and reads DEVICE_NAME from the
 * message bundle.
 */
package com.htc.vr.tools.BluetoothRPC;

public interface Constants {
    // Message types sent to the Handler
    public static final int MESSAGE_STATE_CHANGE = 1;
    public static final int MESSAGE_DEVICE_NAME = 4;
    public static final int MESSAGE_TOAST = 5;
    public static final int MESSAGE_BUTTON = 6;
    public static final int MESSAGE_TOUCH = 7;
    public static final int MESSAGE_ANALOG = 8;
    public static final int MESSAGE_VIBRATION = 9;
    public static final int MESSAGE_POSE = 10;
    public static final int MESSAGE_RECONNECT = 11;
    public static final int MESSAGE_VOLUME = 12;
    public static final int MESSAGE_COMMAND = 13;


    // Key names received by the Handler
    public static final String DEVICE_NAME = "device_name";
    public static final String TOAST = "toast";

    /**
     * LAYOUT is the key of the "layout=<class name>;" command that ControllerEmulator sends once a
     * link reaches the connected state.
     */
    public static final String LAYOUT = "layout";

    public static final String LAYOUT_GENERIC = "generic";
    public static final String LAYOUT_THUMBSTICK = "thumbstick";
    public static final String LAYOUT_HMD = "hmd";
    public static final String LAYOUT_DPAD = "dpad";
}
