/*
 * Serializable RPC payload that carries one integer volume index.
 */
package com.htc.vr.tools.BluetoothRPC.RPCMessage;

import java.io.Serializable;

public class VolumeMsg implements Serializable {
    public int index;
}
