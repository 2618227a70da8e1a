/*
 * Parcelable snapshot of one controller slot's name, class name and connection flags, put into
 * intents as the adapter does for DriverService. The Parcel constructor must read fields in
 * exactly the order writeToParcel writes them: name, cls, two flag bytes, then conntectionState.
 */
package com.htc.vr.tools.emulator.Host;

import android.os.Parcel;
import android.os.Parcelable;

public class DeviceState implements Parcelable {
    String name;
    // controller emulator class name
    String cls;

    boolean isConnected;
    boolean isFailToConnected;
    int conntectionState;

    public DeviceState() {}

    protected DeviceState(Parcel in) {
        name = in.readString();
        cls = in.readString();

        // Booleans travel as single bytes, and any nonzero byte reads back as true.
        isConnected = in.readByte() != 0;
        isFailToConnected = in.readByte() != 0;

        conntectionState = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(cls);

        dest.writeByte((byte) (isConnected ? 1 : 0));
        dest.writeByte((byte) (isFailToConnected ? 1 : 0));

        dest.writeInt(conntectionState);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android looks up this static CREATOR field by name to rebuild instances from a Parcel.
     */
    public static final Creator<DeviceState> CREATOR = new Creator<DeviceState>() {
        @Override
        public DeviceState createFromParcel(Parcel in) {
            return new DeviceState(in);
        }

        @Override
        public DeviceState[] newArray(int size) {
            return new DeviceState[size];
        }
    };
}
