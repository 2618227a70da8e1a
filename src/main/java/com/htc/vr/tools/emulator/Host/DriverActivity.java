package com.htc.vr.tools.emulator.Host;

import android.Manifest;
import android.app.Activity;
import android.os.Bundle;

/**
 * The launcher: shows DriverActivityFragment, the list of the two device slots.
 */
public class DriverActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_driver);

        // Bluetooth needs these granted at run time; the system skips those that this version lacks.
        requestPermissions(new String[] {Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.ACCESS_FINE_LOCATION}, 0);
    }
}
