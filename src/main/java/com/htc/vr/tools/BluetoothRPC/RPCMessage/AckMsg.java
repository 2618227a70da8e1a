/*
 * Serializable RPC payload that carries a single integer count value.
 */
package com.htc.vr.tools.BluetoothRPC.RPCMessage;

import java.io.Serializable;

public class AckMsg implements Serializable {
    public int count;
}
