/*
 * Stand-in for the VR runtime's plug-in kit, which can't be had here. Only what the app uses.
 */
package com.htc.vr.sdk;

import java.io.Serializable;

/**
 * A controller pose, sent by the phone over the link as a Serializable object.
 */
public class Pose implements Serializable {
}
