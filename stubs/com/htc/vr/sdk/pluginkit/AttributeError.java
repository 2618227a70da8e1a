/*
 * Stand-in for the VR runtime's plug-in kit, which can't be had here. Only what the app uses.
 */
package com.htc.vr.sdk.pluginkit;

/**
 * Error code that a device sets while answering an attribute query; the runtime reads it back.
 */
public class AttributeError {
    private int mResult;

    public void setResult(int result) {
        mResult = result;
    }

    public int getResult() {
        return mResult;
    }
}
