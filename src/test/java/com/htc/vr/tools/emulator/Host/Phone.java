/*
 * Stands in for the phone at the far end of the app's Bluetooth link, through Robolectric's shadow
 * of one RFCOMM socket. The constructor grants the connect permission and creates a named remote
 * device and its socket. send serializes objects into the pipe the app reads, receive deserializes
 * what the app writes, and hangUp closes the app's incoming pipe. Both object streams are opened
 * on first use.
 */
package com.htc.vr.tools.emulator.Host;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * Plays the phone through the one Bluetooth socket that Robolectric hands the app.
 */
class Phone {
    final BluetoothDevice device;
    final BluetoothSocket socket;
    private ObjectOutputStream mOut;
    private ObjectInputStream mIn;

    Phone(String address, String name) throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        device = app.getSystemService(BluetoothManager.class).getAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        socket = device.createRfcommSocketToServiceRecord(UUID.randomUUID());
    }

    void send(Object obj) throws IOException {
        if (mOut == null) {
            mOut = new ObjectOutputStream(shadowOf(socket).getInputStreamFeeder());
        }
        mOut.writeObject(obj);
        mOut.flush();
    }

    Object receive() throws Exception {
        if (mIn == null) {
            // Constructing an ObjectInputStream reads the stream header, so the first receive
            // blocks until the app has opened its own object output stream.
            mIn = new ObjectInputStream(shadowOf(socket).getOutputStreamSink());
        }
        return mIn.readObject();
    }

    void hangUp() throws IOException {
        shadowOf(socket).getInputStreamFeeder().close();
    }

    // Runs the main looper until the app's threads have made the condition true
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls at most 500 times with a 10 ms sleep, about five seconds, idling the main looper
        // each round so tasks the app's threads posted there run.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }
}
