/*
 * Checks the app's main screen through AppHost under Robolectric: what start shows, how a scan
 * reacts to the Bluetooth, location and permission state, which pages and buttons a connection to
 * each device model brings up, and what the back key asks before disconnecting or closing. Eight
 * of the tests begin with start() from ScreenTestBase; the permission and BLE tests build and
 * launch their own AppHost instead. connect() scans, picks the named device and consumes the
 * CONNECTED and notification lines before a test's own asserts run.
 */
package obverix.CashDrawerTriggerSDK;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import obverix.stubs.AppHost;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

/** Start, scan, connect and the back key. */
public class Main2ActivityTest extends ScreenTestBase {

    @Test
    public void startShowsTheScanScreenWithTheServicesDeviceList() {
        start();
        assertEquals(View.VISIBLE, host.activity.findViewById(R.id.llConnect).getVisibility());
        assertEquals(View.INVISIBLE, host.activity.findViewById(R.id.llFunction).getVisibility());
        assertTrue(host.isShown("Scan"));
        ListView devices = host.activity.findViewById(R.id.lvDevices);
        assertSame(host.service.getLeDeviceAdapter(), devices.getAdapter());
        // The list is bound to the service's adapter, and it holds no rows until a scan is
        // pressed.
        assertEquals(0, devices.getCount());
    }

    @Test
    public void startWithoutPermissionsAsksForThem() {
        host = new AppHost(true);
        // The two permissions are denied before launch, so the activity's start already sees them
        // missing.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION);
        host.launch();
        // Only fine location is requested, even though phone state was denied as well.
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                shadowOf(host.activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void phoneWithoutBleGetsADialogAndTheScreenCloses() {
        host = new AppHost(false).launch();
        assertEquals("BLE is not supported on this device.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // Without BLE the activity shows the dialog and finishes at once, so nothing else on the
        // screen is reachable.
        assertTrue(host.activity.isFinishing());
    }

    @Test
    public void scanListsBothDevicesAndStopsAfterFiveSeconds() {
        start();
        host.press("Scan");
        // Each row is name, address and RSSI joined by two spaces, and both devices appear after a
        // single press.
        assertEquals(Arrays.asList("DT205-01  00:11:22:AA:BB:01  RSSI: -58", "DT305-02  00:11:22:AA:BB:02  RSSI: -71"),
                host.deviceRows());
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // A registered LE scan callback means the scan is running; after five simulated seconds
        // none is left, so the scan stops on its own.
        assertFalse(shadowOf(adapter).getLeScanCallbacks().isEmpty());
        host.waitSeconds(5);
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void scanWithBluetoothOrGpsOffPromptsInstead() {
        start();
        // With Bluetooth off, the press starts the enable request instead of scanning.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        host.press("Scan");
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        LocationManager location = (LocationManager) host.activity.getSystemService(Context.LOCATION_SERVICE);
        // Bluetooth is back on but the GPS provider is off, so this press opens the location
        // settings; neither press adds a row.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        host.press("Scan");
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
        assertTrue(host.deviceRows().isEmpty());
    }

    @Test
    public void scanWithoutLocationPermissionFindsNothing() {
        start();
        // With coarse location denied, no scan callback is registered at all.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        host.press("Scan");
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
        assertTrue(host.deviceRows().isEmpty());
    }

    @Test
    public void connectingToTheDt205ShowsFivePagesAndItsControls() {
        start();
        connect("DT205");
        assertEquals("Connection: CONNECTED", host.connectionLabel());
        assertEquals(Arrays.asList("Login A", "Login B", "Control", "Get Setting", "Set Setting"), host.pageTitles());
        assertTrue(host.isShown("Binding") && host.isShown("Create CC") && host.isShown("Unbinding"));
        host.page("Control");
        assertTrue(host.isShown("OTA Random") && host.isShown("Get Counter") && host.isShown("Reset Counter"));
        host.page("Get Setting");
        // The DT205 pages hide the alarm controls but show Update Setting.
        assertFalse(host.isShown("Alarm Status") || host.isShown("Alarm Timeout"));
        host.page("Set Setting");
        assertTrue(host.isShown("Update Setting"));
        assertFalse(host.isShown("Alarm On") || host.isShown("Set Alarm Timeout"));
    }

    @Test
    public void connectingToTheDt305ShowsFourPagesAndItsControls() {
        start();
        connect("DT305");
        assertEquals("Connection: CONNECTED", host.connectionLabel());
        assertEquals(Arrays.asList("Login A", "Control", "Get Setting", "Set Setting"), host.pageTitles());
        assertTrue(host.isShown("SetPassword"));
        assertFalse(host.isShown("Create CC") || host.isShown("Unbinding"));
        // Six digits typed into the PIN field leave four, so on the DT305 page the field caps
        // input at four characters.
        host.type("etPinA", "123456");
        assertEquals("1234", ((EditText) host.activity.findViewById(R.id.etPinA)).getText().toString());
        host.page("Control");
        // The counter and OTA buttons exist only for the DT205.
        assertFalse(host.isShown("OTA Random") || host.isShown("Get Counter") || host.isShown("Reset Counter"));
        host.page("Get Setting");
        assertTrue(host.isShown("Alarm Status") && host.isShown("Alarm Timeout"));
        host.page("Set Setting");
        assertFalse(host.isShown("Update Setting"));
        assertTrue(host.isShown("Alarm On") && host.isShown("Set Alarm Timeout"));
    }

    @Test
    public void backWhileConnectedDisconnectsAndShowsTheDevices() {
        start();
        connect("DT305");
        host.back();
        // Back while connected asks first, and YES returns to the device list.
        assertEquals("Disconnect with the current device ?", shadowOf(host.dialog()).getMessage());
        host.answer("YES");
        assertEquals(View.VISIBLE, host.activity.findViewById(R.id.llConnect).getVisibility());
        // The function pane is GONE here, whereas right after start it is INVISIBLE.
        assertEquals(View.GONE, host.activity.findViewById(R.id.llFunction).getVisibility());
        // Both rows survive the disconnect, so another device can be picked without scanning
        // again.
        assertEquals(2, host.deviceRows().size());
        // the pages follow the next device
        host.pick("DT205");
        assertEquals(5, host.pageTitles().size());
        assertTrue(host.isShown("Binding"));
    }

    @Test
    public void backWhenNotConnectedAsksAndClosesTheApp() {
        start();
        host.back();
        assertEquals("Do you want to exit this app ?", shadowOf(host.dialog()).getMessage());
        // Showing the dialog alone does not finish the activity; only the YES answer does.
        assertFalse(host.activity.isFinishing());
        host.answer("YES");
        assertTrue(host.activity.isFinishing());
    }
}
