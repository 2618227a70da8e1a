/*
 * Serializable RPC payload that names a button id and a long durationms value.
 */
package com.htc.vr.tools.BluetoothRPC.RPCMessage;

import java.io.Serializable;

public class VibrationMsg implements Serializable {
    public int buttonId;
    public long durationms;
}
