/*
 * Stand-in for the VR runtime's plug-in kit, which can't be had here. Only what the app uses: the
 * callbacks a device answers, and the calls into the runtime, which log what the runtime received.
 */
package com.htc.vr.sdk.pluginkit;

import android.graphics.PointF;
import android.util.Log;

import com.htc.vr.sdk.Pose;

import java.util.Map;

/**
 * Declares the callbacks a controller device answers for the runtime, plus a Config of its model
 * and inputs; in this stub each call into the runtime only writes a debug log line.
 */
public abstract class ControllerDevice {
    private static final String TAG = "ControllerDevice";

    public static class Config {
        public String modelNumber;
        public String manufacturerName;
        public String hardwareRevision;
        public boolean deviceProvidesBatteryStatus;
        public boolean containsRecenter;
        public boolean contains6Dof;
        public int trackingModelType;
        public String trackingSystemName;
        public int supportVirDpadSwipeInputId;
        public boolean disableVirtualDpad;
        public int supportedButton;
        public int supportedAnalog;
        public int supportedTouch;
        public Map<Integer, Integer> analogType;
    }

    public abstract void onStart();

    public abstract void onStop();

    public abstract void onRecenter();

    public abstract void onTrackingModeChanged(int mode);

    public abstract Config setupConfig();

    public abstract boolean getBoolean(int attribute, AttributeError error);

    public abstract float getFloat(int attribute, AttributeError error);

    public abstract int getInt(int attribute, AttributeError error);

    public abstract boolean triggerVibrator(int which, long millisecond, int intensity);

    public void setButtonPress(boolean pressed, int button, long timestamp) {
        Log.d(TAG, "setButtonPress " + pressed + " " + button);
    }

    public void setButtonTouch(boolean touched, int button, long timestamp) {
        Log.d(TAG, "setButtonTouch " + touched + " " + button);
    }

    public void updateAnalog(int which, PointF axis, long timestamp) {
        Log.d(TAG, "updateAnalog " + which + " " + axis.x + "," + axis.y);
    }

    public void updatePose(Pose pose, long timestamp) {
        Log.d(TAG, "updatePose " + pose);
    }

    public void updateRecenterResult(boolean success) {
        Log.d(TAG, "updateRecenterResult " + success);
    }

    // The device tells the runtime that it is gone.
    public void disconnect() {
        Log.d(TAG, "disconnect");
    }
}
