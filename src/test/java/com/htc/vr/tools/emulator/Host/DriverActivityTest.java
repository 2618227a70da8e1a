/*
 * Runs DriverActivity in Robolectric and follows one slot through the UI: the two rows, picking a
 * device in DeviceListActivity, handing the pick to DriverService started by hand from the
 * recorded start request, and the state broadcasts that change row titles and type spinners. Phone
 * supplies the shadowed remote device, and waitFor polls because links report from other threads.
 * The last test round-trips DeviceState through a Parcel.
 */
package com.htc.vr.tools.emulator.Host;

import static com.htc.vr.tools.emulator.Host.Phone.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.htc.vr.tools.BluetoothRPC.DeviceListActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.List;

// The main screen, picking a device, and DriverService connecting and disconnecting a slot
@RunWith(RobolectricTestRunner.class)
public class DriverActivityTest {
    /**
     * The Phone's address, so picking that row links to the Phone.
     */
    private static final String ADDRESS = "00:11:22:33:44:55";

    private final Application app = RuntimeEnvironment.getApplication();
    private DriverActivity activity;
    private Phone phone;

    @Before
    public void setUp() throws IOException {
        phone = new Phone(ADDRESS, "Phone");
        activity = Robolectric.buildActivity(DriverActivity.class).setup().get();
    }

    /**
     * The fragment is placed under this id and its view is the ListView of slots.
     */
    private ListView rows() {
        return activity.findViewById(R.id.fragment);
    }

    private String title(int index) {
        return ((TextView) rows().getChildAt(index).findViewById(R.id.item_title)).getText().toString();
    }

    private Spinner type(int index) {
        return rows().getChildAt(index).findViewById(R.id.item_type);
    }

    /**
     * Robolectric records started services instead of running them; this builds the service from
     * the next recorded intent and delivers it with start id 1.
     */
    private ServiceController<DriverService> startService() {
        return Robolectric.buildService(DriverService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
    }

    @Test
    public void showsTwoDisconnectedSlotsWithTypes() {
        assertEquals(2, rows().getChildCount());
        assertEquals("Device 0: disconnected", title(0));
        assertEquals("Device 1: disconnected", title(1));
        assertEquals(1, type(1).getCount());
        assertEquals(ControllerEmulator.class.getName(), type(1).getItemAtPosition(0).toString());
        assertTrue(type(1).isEnabled());

        // A cleared slot can change its type again
        DeviceAdapter adapter = (DeviceAdapter) rows().getAdapter();
        DeviceState connected = new DeviceState();
        connected.isConnected = true;
        adapter.setDevice(1, connected);
        // The adapter's change reaches the rows only once the main looper has run.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(type(1).isEnabled());
        adapter.clear();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(type(1).isEnabled());
    }

    @Test
    public void pickedDeviceConnectsSlotAndDisconnectFreesIt() throws Exception {
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        LinkedHashSet<BluetoothDevice> paired = new LinkedHashSet<>();
        // A LinkedHashSet keeps insertion order, so the Phone is row 1 of the picker.
        paired.add(adapter.getRemoteDevice("66:77:88:99:AA:BB"));
        paired.add(phone.device);
        shadowOf(adapter).setBondedDevices(paired);

        rows().getChildAt(0).findViewById(R.id.item_connect_button).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(DeviceListActivity.class.getName(), pick.getComponent().getClassName());
        // The Connect button of row 0 puts slot index 0 into the pick request.
        assertEquals(0, pick.getIntExtra(DeviceListActivity.EXTRA_DEVICE_INDEX, -1));

        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class, pick).setup().get();
        ListView devices = list.findViewById(R.id.devices);
        assertEquals(2, devices.getCount());
        // Row 1 is the Phone, so the result carries ADDRESS.
        shadowOf(devices).performItemClick(1);
        assertTrue(list.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        Intent result = shadowOf(list).getResultIntent();
        assertEquals(ADDRESS, result.getStringExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS));

        // The fragment starts DriverService with this result; peek leaves the request in place for
        // startService to take.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, result);
        Intent connect = shadowOf(app).peekNextStartedService();
        assertEquals("com.htc.vr.intent.action.CONNECT.BLUETOOTH", connect.getAction());
        ServiceController<DriverService> service = startService();

        // The title changes only after the link thread connects and the state broadcast arrives.
        waitFor(() -> title(0).equals("Device 0: connected to Phone"));
        assertFalse(type(0).isEnabled());

        // Row 1 was never set: its Disconnect ends nothing
        rows().getChildAt(1).findViewById(R.id.item_disconnect_button).performClick();
        // Row 1's state has no name, so this DISCONNECT matches no emulator and slot 0 stays
        // connected.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(title(0).startsWith("Device 0: connected"));

        rows().getChildAt(0).findViewById(R.id.item_disconnect_button).performClick();
        // Row 0's state names the Phone, so its emulator stops and state 0 comes back.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 3);
        waitFor(() -> title(0).equals("Device 0: disconnected"));
        assertTrue(type(0).isEnabled());
    }

    @Test
    public void scanListsFoundDeviceAndBackConnectsNothing() {
        rows().getChildAt(1).findViewById(R.id.item_connect_button).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivity();
        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class, pick).setup().get();
        list.findViewById(R.id.button_scan).performClick();
        // The scan button started discovery on the shadowed adapter.
        assertTrue(app.getSystemService(BluetoothManager.class).getAdapter().isDiscovering());
        // The Phone is not bonded in this test, so the receiver adds it.
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, phone.device));
        shadowOf(Looper.getMainLooper()).idle();
        ListView devices = list.findViewById(R.id.devices);
        // No bonded devices were set here, so the found device is the only row.
        assertEquals(1, devices.getCount());
        assertEquals("Phone\n" + ADDRESS, devices.getItemAtPosition(0));

        list.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(list).getResultCode());

        // The fragment ignores a cancelled result, so no service start is recorded.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void failedConnectShowsFailedTitle() throws Exception {
        shadowOf(phone.socket).setConnectException(new IOException("refused"));
        phone.socket.close();
        // A result built as the picker would return it, aimed at slot 1.
        Intent picked = new Intent()
                .putExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS, ADDRESS)
                .putExtra("com.htc.vr.intent.extra.DATA.TYPE", ControllerEmulator.class.getName())
                .putExtra("com.htc.vr.intent.extra.DATA.POSITION", 1);
        // Request code 1 is the one the fragment accepts.
        activity.getFragmentManager().findFragmentById(R.id.fragment).onActivityResult(1, Activity.RESULT_OK, picked);
        startService();

        waitFor(() -> title(1).equals("Device 1: connection failed"));
        assertTrue(type(1).isEnabled());
        // Only slot 1 changes; slot 0 keeps its first title.
        assertEquals("Device 0: disconnected", title(0));
    }

    @Test
    public void deviceStateSurvivesParcel() {
        DeviceState state = new DeviceState();
        state.name = "Phone";
        state.cls = ControllerEmulator.class.getName();
        state.isFailToConnected = true;
        state.conntectionState = 4;
        Parcel parcel = Parcel.obtain();
        state.writeToParcel(parcel, 0);
        // Reading starts over from the start of what was written.
        parcel.setDataPosition(0);

        DeviceState read = DeviceState.CREATOR.createFromParcel(parcel);
        // Every field comes back as it was set.
        assertEquals(List.of("Phone", ControllerEmulator.class.getName(), false, true, 4),
                List.of(read.name, read.cls, read.isConnected, read.isFailToConnected, read.conntectionState));
    }
}
