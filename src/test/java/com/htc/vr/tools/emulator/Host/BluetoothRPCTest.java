/*
 * Drives a ControllerEmulator against a Phone test peer over Robolectric's Bluetooth shadows and
 * checks what both sides see. The listener records the emulator's connection callbacks as words in
 * heard, and runtime() gathers the messages logged under the "ControllerDevice" tag, which stand
 * for the emulator's calls into the runtime. RecordingAudioManager captures adjustVolume so volume
 * messages can be seen. Messages cross threads, so each test waits with waitFor before asserting.
 */
package com.htc.vr.tools.emulator.Host;

import static com.htc.vr.tools.emulator.Host.Phone.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;

import com.htc.vr.sdk.Pose;
import com.htc.vr.tools.BluetoothRPC.RPCMessage.AnalogMsg;
import com.htc.vr.tools.BluetoothRPC.RPCMessage.ButtonMsg;
import com.htc.vr.tools.BluetoothRPC.RPCMessage.TouchMsg;
import com.htc.vr.tools.BluetoothRPC.RPCMessage.VibrationMsg;
import com.htc.vr.tools.BluetoothRPC.RPCMessage.VolumeMsg;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

// The link to the phone, through a ControllerEmulator connected as DriverService does it
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BluetoothRPCTest.RecordingAudioManager.class)
public class BluetoothRPCTest {

    @Implements(AudioManager.class)
    public static class RecordingAudioManager extends ShadowAudioManager {
        static final List<Integer> adjusted = new ArrayList<>();

        @Implementation
        protected void adjustVolume(int direction, int flags) {
            adjusted.add(direction);
        }
    }

    private final ControllerEmulator emulator = new ControllerEmulator();
    private final List<String> heard = new ArrayList<>();
    private Phone phone;

    @Before
    public void setUp() throws IOException {
        // A fresh peer each test, with the address and name the emulator will connect to and
        // report.
        phone = new Phone("00:11:22:33:44:55", "Phone");
        emulator.registerConnectionListener(new ControllerEmulator.IBluetoothListener() {
            public void onConnecting(ControllerEmulator controller) { heard.add("connecting"); }
            public void onConnected(ControllerEmulator controller) { heard.add("connected"); }
            public void onConnectionLost(ControllerEmulator controller) { heard.add("lost"); }
            public void onConnectionFail(ControllerEmulator controller) { heard.add("fail"); }
        });
        RecordingAudioManager.adjusted.clear();
    }

    private void connect() throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        // Made before connect, as DriverService does, so that volume messages have an AudioManager
        // to reach.
        emulator.createAudioManager(context);
        emulator.connect(context, phone.device);
        // connect returns at once; this waits until the link thread has reported connected.
        waitFor(emulator::isConnected);
    }

    /**
     * Messages come back in the order they were logged.
     */
    private List<String> runtime() {
        List<String> calls = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ControllerDevice")) {
            calls.add(item.msg);
        }
        return calls;
    }

    @Test
    public void connectedPhoneReceivesLayout() throws Exception {
        connect();

        assertEquals(List.of("connecting", "connected"), heard);
        assertEquals("Phone", emulator.getConnectedDeviceName());
        // The first object the phone reads after connecting is a String naming the emulator's
        // class as its layout.
        assertEquals("layout=com.htc.vr.tools.emulator.Host.ControllerEmulator;", phone.receive());
    }

    @Test
    public void buttonsAndTouchesReachRuntime() throws Exception {
        connect();
        ButtonMsg button = new ButtonMsg();
        button.buttonId = 2;
        button.pressed = 1;
        phone.send(button);
        TouchMsg touch = new TouchMsg();
        touch.buttonId = 16;
        phone.send(touch);

        // Both objects are sent before the check, so waiting for two entries ensures both were
        // handled.
        waitFor(() -> runtime().size() == 2);
        // pressed 1 is logged as true; the touch's pressed is left at 0 and logs false.
        assertEquals(List.of("setButtonPress true 2", "setButtonTouch false 16"), runtime());
    }

    @Test
    public void analogAndPoseReachRuntimeOnlyWhileStarted() throws Exception {
        connect();
        AnalogMsg analog = new AnalogMsg();
        analog.buttonId = 16;
        analog.x = 0.5f;
        analog.y = -1f;

        // While not started, analog input is dropped; the link reads in order, so the released
        // button's single log shows that the analog before it was read and ignored.
        ButtonMsg released = new ButtonMsg();
        phone.send(analog);
        phone.send(released);
        waitFor(() -> runtime().size() == 1);
        // Between onStart and onStop both analog and pose reach the runtime.
        emulator.onStart();
        phone.send(analog);
        phone.send(new Pose());
        waitFor(() -> runtime().size() == 3);
        // After onStop analog is dropped again, and the trailing released button becomes entry 3.
        emulator.onStop();
        phone.send(analog);
        phone.send(released);

        waitFor(() -> runtime().size() == 4);
        // x 0.5 and y -1 are logged as "0.5,-1.0".
        assertEquals("updateAnalog 16 0.5,-1.0", runtime().get(1));
        assertTrue(runtime().get(2).startsWith("updatePose "));
        assertEquals("setButtonPress false 0", runtime().get(3));
    }

    @Test
    public void volumeReachesAudioManager() throws Exception {
        connect();
        VolumeMsg volume = new VolumeMsg();
        // The index carries an adjust direction that ends up passed to adjustVolume.
        volume.index = AudioManager.ADJUST_LOWER;
        phone.send(volume);

        waitFor(() -> !RecordingAudioManager.adjusted.isEmpty());
        assertEquals(List.of(AudioManager.ADJUST_LOWER), RecordingAudioManager.adjusted);
    }

    @Test
    public void vibrationGoesToPhoneWhileConnected() throws Exception {
        connect();
        // The first object is the layout String; reading it makes the next receive return the
        // vibration.
        phone.receive();

        // Id 17 and duration 250 reach the phone; the third argument, 80, is not checked here.
        assertTrue(emulator.triggerVibrator(17, 250, 80));
        VibrationMsg vibration = (VibrationMsg) phone.receive();
        assertEquals(17, vibration.buttonId);
        assertEquals(250, vibration.durationms);
    }

    @Test
    public void failedConnectIsReported() throws Exception {
        // The peer's shadowed socket is set to throw on connect, so the link fails before state 3.
        shadowOf(phone.socket).setConnectException(new IOException("refused"));
        phone.socket.close();
        emulator.connect(RuntimeEnvironment.getApplication(), phone.device);

        waitFor(emulator::isFailToConnected);
        assertEquals(List.of("connecting", "fail"), heard);
        // A failed link makes exactly one runtime call, logged as "disconnect".
        assertEquals(List.of("disconnect"), runtime());
    }

    @Test
    public void phoneHangingUpLosesLink() throws Exception {
        connect();
        phone.hangUp();

        // Code 0 follows the hang-up since nothing called stop().
        waitFor(() -> emulator.getConntectionState() == 0);
        assertEquals(List.of("connecting", "connected", "lost"), heard);
        assertEquals(List.of("disconnect"), runtime());
    }
}
