/*
 * Checks ControllerEmulator's answers to runtime queries with no Bluetooth link: the config built
 * once and cached, attribute lookups and the error codes they set, and that recenter and vibration
 * without a link have no runtime effect or failure.
 */
package com.htc.vr.tools.emulator.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.htc.vr.sdk.pluginkit.AttributeError;
import com.htc.vr.sdk.pluginkit.ControllerDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Map;

// The runtime's queries, answered without a link
@RunWith(RobolectricTestRunner.class)
public class ControllerEmulatorTest {

    @Test
    public void setupConfigIsBuiltOnceWithMasksAndAnalogTypes() {
        ControllerEmulator emulator = new ControllerEmulator();
        ControllerDevice.Config config = emulator.setupConfig();

        // The same instance comes back, so the config is built once and cached.
        assertSame(config, emulator.setupConfig());
        // 0x70200 is bits 9, 16, 17 and 18 set, and 0x70207 adds bits 0, 1 and 2 to those for
        // buttons only.
        assertEquals(0x70207, config.supportedButton);
        assertEquals(0x70200, config.supportedAnalog);
        assertEquals(0x70200, config.supportedTouch);
        // Keys are the same ids 9, 16, 17 and 18 whose bits make up 0x70200.
        assertEquals(Map.of(9, 2, 16, 1, 17, 2, 18, 1), config.analogType);
        assertFalse(config.containsRecenter);
    }

    @Test
    public void attributeQueriesAnswerOrSetTheirErrorCodes() {
        ControllerEmulator emulator = new ControllerEmulator();
        AttributeError error = new AttributeError();

        // Preset to 9 to show that boolean lookups that succeed leave the error as it was, while
        // getFloat and getInt write 0 on success.
        error.setResult(9);
        assertTrue(emulator.getBoolean(10109, error));
        assertTrue(emulator.getBoolean(10110, error));
        assertEquals(9, error.getResult());
        // An unknown id gives false with error 4 for booleans, and 0 with error 7 for floats and
        // ints.
        assertFalse(emulator.getBoolean(1, error));
        assertEquals(4, error.getResult());

        assertEquals(-0.01f, emulator.getFloat(1012, error), 0f);
        assertEquals(0, error.getResult());
        assertEquals(0f, emulator.getFloat(1, error), 0f);
        assertEquals(7, error.getResult());

        assertEquals(0, emulator.getInt(10104, error));
        assertEquals(0, error.getResult());
        emulator.getInt(1, error);
        assertEquals(7, error.getResult());
    }

    @Test
    public void recenterIsNotAnsweredAndVibrationWithoutLinkIsDropped() {
        ControllerEmulator emulator = new ControllerEmulator();
        emulator.setupConfig();
        emulator.onRecenter();
        // Nothing logged under the tag means onRecenter made no runtime call.
        assertTrue(ShadowLog.getLogsForTag("ControllerDevice").isEmpty());

        // With no link the vibration goes nowhere, yet the call still returns true.
        assertTrue(emulator.triggerVibrator(1, 100, 50));
    }
}
