/*
 * Serializable RPC payload that holds a button id and its x and y axis values.
 */
package com.htc.vr.tools.BluetoothRPC.RPCMessage;

import java.io.Serializable;

public class AnalogMsg implements Serializable {
    public int buttonId;
    public float x;
    public float y;
}
