/*
 * Connects to a chosen device over RFCOMM and reports to the Handler as the link changes. A thread
 * of its own connects the socket, sends the peer's name and then state 3, and turns each object it
 * reads into a Handler message until the stream ends or stop() is called. Outgoing objects are
 * queued on a single-thread executor that writes to mOutput, which runLink creates only after the
 * socket connects, so writes need connect() to have succeeded first. mStopped is shared by stop()
 * and the link thread, so a deliberate stop reports only the 0 from stop().
 */
package com.htc.vr.tools.BluetoothRPC;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.htc.vr.sdk.Pose;
import com.htc.vr.tools.BluetoothRPC.RPCMessage.AnalogMsg;
import com.htc.vr.tools.BluetoothRPC.RPCMessage.ButtonMsg;
import com.htc.vr.tools.BluetoothRPC.RPCMessage.TouchMsg;
import com.htc.vr.tools.BluetoothRPC.RPCMessage.VibrationMsg;
import com.htc.vr.tools.BluetoothRPC.RPCMessage.VolumeMsg;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One RFCOMM link to the phone. Objects go both ways with Java serialization; each side makes its
 * ObjectOutputStream before its ObjectInputStream. Connecting and reading run on a thread of their
 * own, writing on another. States and input reach the Handler with the Constants codes; states
 * are 0 none, 2 connecting, 3 connected, 4 failed to connect.
 */
public class BluetoothRPC {
    private static final String TAG = "BluetoothRPC";

    // Serial port service, which the phone's side listens on
    private static final UUID SERVICE_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final Handler mHandler;
    /**
     * One thread runs every write in call order, so objects from sendCommand and
     * SendVibrationEvent go onto the stream whole and unmixed without any locking.
     */
    private final ExecutorService mWriter = Executors.newSingleThreadExecutor();

    private BluetoothSocket mSocket;
    /**
     * Set on the link thread and read by writer tasks; volatile so the writer thread sees the
     * stream runLink created.
     */
    private volatile ObjectOutputStream mOutput;
    /**
     * Volatile so the link thread's loop and its failure checks see a stop() made from another
     * thread.
     */
    private volatile boolean mStopped = false;

    public BluetoothRPC(Context context, Handler handler) {
        mHandler = handler;
    }

    private void setState(int state) {
        Log.d(TAG, "setState() " + state);
        // arg1 carries the state code; arg2 is always -1 and carries nothing.
        mHandler.obtainMessage(Constants.MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
    }

    public void connect(final BluetoothDevice device, boolean secure) {
        // State 2 is reported before the socket exists, so a failure in creating it is followed by
        // 4 with no thread started.
        setState(2);
        final BluetoothSocket socket;
        try {
            socket = secure ? device.createRfcommSocketToServiceRecord(SERVICE_UUID)
                    : device.createInsecureRfcommSocketToServiceRecord(SERVICE_UUID);
        } catch (IOException e) {
            Log.e(TAG, "socket create failed", e);
            setState(4);
            return;
        }
        // Kept so stop() can close it, which makes the link thread's blocking connect() or
        // readObject() throw and end.
        mSocket = socket;
        new Thread(new Runnable() {
            @Override
            public void run() {
                runLink(socket, device);
            }
        }, TAG).start();
    }

    private void runLink(BluetoothSocket socket, BluetoothDevice device) {
        try {
            socket.connect();
            // The output stream is made and flushed before any input stream, because the
            // ObjectInputStream constructor blocks until it reads the peer's stream header; if
            // both sides opened input first, each would wait forever.
            mOutput = new ObjectOutputStream(socket.getOutputStream());
            mOutput.flush();
        } catch (IOException e) {
            Log.e(TAG, "connect failed", e);
            close(socket);
            // After stop(), closing the socket is what made connect() fail, and stop() has already
            // reported 0, so no 4 is sent.
            if (!mStopped) {
                setState(4);
            }
            return;
        }

        // The name is sent before state 3, so the handler already has the peer's name when it sees
        // the connected state.
        Message msg = mHandler.obtainMessage(Constants.MESSAGE_DEVICE_NAME);
        Bundle bundle = new Bundle();
        bundle.putString(Constants.DEVICE_NAME, device.getName());
        msg.setData(bundle);
        mHandler.sendMessage(msg);
        setState(3);

        try {
            ObjectInputStream input = new ObjectInputStream(socket.getInputStream());
            // readObject() blocks, so this loop usually ends by an IOException when the phone
            // hangs up or stop() closes the socket; mStopped is checked only between objects.
            while (!mStopped) {
                dispatch(input.readObject());
            }
        } catch (IOException | ClassNotFoundException e) {
            Log.d(TAG, "link ended: " + e);
        }
        close(socket);
        // Only an end not caused by stop() is reported here as 0.
        if (!mStopped) {
            setState(0);
        }
    }

    // One handler message for each object that the phone sends
    private void dispatch(Object obj) {
        // Button and touch carry their id in arg1 and the pressed value in arg2; an analog message
        // carries its id in arg1 and its axes as a PointF; a Pose goes as is; volume carries its
        // index in arg1. Any other object, such as a String, is only logged.
        if (obj instanceof ButtonMsg) {
            ButtonMsg button = (ButtonMsg) obj;
            mHandler.obtainMessage(Constants.MESSAGE_BUTTON, button.buttonId, button.pressed).sendToTarget();
        } else if (obj instanceof TouchMsg) {
            TouchMsg touch = (TouchMsg) obj;
            mHandler.obtainMessage(Constants.MESSAGE_TOUCH, touch.buttonId, touch.pressed).sendToTarget();
        } else if (obj instanceof AnalogMsg) {
            AnalogMsg analog = (AnalogMsg) obj;
            // arg2 is 0 and the two axes travel together in obj, e.g. x 0.5 and y -1 become
            // PointF(0.5, -1).
            mHandler.obtainMessage(Constants.MESSAGE_ANALOG, analog.buttonId, 0, new PointF(analog.x, analog.y)).sendToTarget();
        } else if (obj instanceof Pose) {
            mHandler.obtainMessage(Constants.MESSAGE_POSE, obj).sendToTarget();
        } else if (obj instanceof VolumeMsg) {
            mHandler.obtainMessage(Constants.MESSAGE_VOLUME, ((VolumeMsg) obj).index, 0).sendToTarget();
        } else {
            Log.w(TAG, "unknown message: " + obj);
        }
    }

    private void write(final Object obj) {
        mWriter.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Runs on the writer thread; a failed write is only logged, and the link
                    // thread is not told.
                    mOutput.writeObject(obj);
                    mOutput.flush();
                } catch (IOException e) {
                    Log.e(TAG, "write failed", e);
                }
            }
        });
    }

    public void sendCommand(String command) {
        // The String itself is serialized, so the phone reads a String object.
        write(command);
    }

    public void SendVibrationEvent(int which, long durationms) {
        VibrationMsg vibration = new VibrationMsg();
        vibration.buttonId = which;
        vibration.durationms = durationms;
        write(vibration);
    }

    public void stop() {
        mStopped = true;
        // Writes already queued still run after shutdown, but no new ones are accepted.
        mWriter.shutdown();
        if (mSocket != null) {
            close(mSocket);
        }
        // Reported here rather than by the link thread, which sees mStopped and stays silent.
        setState(0);
    }

    private static void close(BluetoothSocket socket) {
        try {
            socket.close();
        } catch (IOException e) {
            Log.e(TAG, "close failed", e);
        }
    }
}
