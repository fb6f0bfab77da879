/*
 * Drives CashDrawerTrigger and BLEConnectionService calls directly, outside the app's buttons, on
 * top of the ScreenTestBase harness. Most tests call start, connect to a named device, then check
 * what comes back through a listener, a log line read with next(), the connection label or a plain
 * return value. Log lines end with a tab and the state name, so only that suffix is compared.
 */
package obverix.CashDrawerTriggerLibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;

import obverix.CashDrawerTriggerSDK.ScreenTestBase;
import obverix.stubs.AppHost;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

/** The SDK calls the app does not use. */
public class SdkCallsTest extends ScreenTestBase {

    @Test
    public void getBleRssiReachesTheListenerWithTheLinksRssi() {
        start();
        connect("DT205");
        int[] rssi = {0};
        CashDrawerTrigger trigger = new CashDrawerTrigger(host.activity, host.service);
        // A dynamic Proxy stands in for the whole callback interface and returns null from every
        // method. Only onDidGetBleRssi is acted on, and its first argument holds the RSSI.
        trigger.setCashDrawerTriggerCallbackListener((CashDrawerTrigger.CashDrawerTriggerCallbackListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{CashDrawerTrigger.CashDrawerTriggerCallbackListener.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("onDidGetBleRssi")) {
                        rssi[0] = (Integer) args[0];
                    }
                    return null;
                }));
        trigger.getBleRssi();
        // The RSSI reaches the listener asynchronously, so the test polls with waitUntil rather
        // than asserting right after getBleRssi returns.
        assertTrue(host.waitUntil(() -> rssi[0] == -58));
        assertEquals("1.0.6", trigger.getSdkVersion());
    }

    @Test
    public void disconnectAndReconnectAreReportedAndCommandsGoOutAgain() {
        start();
        connect("DT205");
        host.service.disconnect();
        assertTrue(next().endsWith("\tDISCONNECTED"));
        assertEquals("Connection: DISCONNECTED", host.connectionLabel());
        host.service.reconnect();
        assertTrue(next().endsWith("\tCONNECTED"));
        assertTrue(next().endsWith("\tNotification enabled"));
        // Getting a polling reply after reconnect shows that commands are written again on the new
        // link.
        assertEquals("Device Name: DT205, State: Logout and using default key", press("Polling"));
    }

    @Test
    public void connectingAgainClosesTheEarlierLink() {
        start();
        connect("DT205");
        BluetoothGatt first = host.dt205.getGatt();
        // A second connect while DT205 is linked must close the first BluetoothGatt, which the
        // Robolectric shadow records as closed.
        host.service.connectToBleDevice(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:AA:BB:02"));
        assertTrue(shadowOf(first).isClosed());
        assertTrue(next().endsWith("\tCONNECTED"));
    }

    @Test
    public void bondedDevicesAreFilteredByName() {
        // This AppHost is used here only to read the dt305 device name for the filter. The three
        // bonded devices are set directly on the shadow adapter.
        AppHost phone = new AppHost(true);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice dt205 = adapter.getRemoteDevice("00:11:22:AA:BB:01");
        BluetoothDevice dt305 = adapter.getRemoteDevice("00:11:22:AA:BB:02");
        BluetoothDevice unnamed = adapter.getRemoteDevice("00:11:22:AA:BB:03");
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(dt205, dt305, unnamed)));
        // The filter lists only dt305's name, so dt205 and the unnamed device are both left out.
        assertEquals(Collections.singletonList(dt305),
                BLEConnectionService.getBondedDevices(RuntimeEnvironment.getApplication(), Collections.singletonList(phone.dt305.getName())));
        // A null filter returns every bonded device, including the one without a name.
        assertEquals(3, BLEConnectionService.getBondedDevices(RuntimeEnvironment.getApplication(), null).size());
    }

    @Test
    public void everyErrorCodeHasItsOwnText() throws IllegalAccessException {
        start();
        // 99 matches no ERROR_CODE constant, so it returns the fallback text.
        String unknown = host.service.getErrorContent(99);
        assertEquals("Wrong error code is assigned. Error code is not existed.", unknown);
        HashSet<String> texts = new HashSet<>();
        // The codes are read by reflection over ERROR_CODE's public fields. getInt(null) needs
        // them to be static int fields.
        Field[] codes = BLEConnectionService.ERROR_CODE.class.getFields();
        for (Field code : codes) {
            String text = host.service.getErrorContent(code.getInt(null));
            // The field name is the failure message, so a code without its own text names itself.
            assertNotEquals(code.getName(), unknown, text);
            texts.add(text);
        }
        // The set is as large as the field count only if no two codes share a text.
        assertEquals(codes.length, texts.size());
        assertEquals("Enable notification failed because gatt is null.",
                host.service.getErrorContent(BLEConnectionService.ERROR_CODE.ENABLE_NOTIFICATION_FAILED_GATT_IS_NULL));
    }
}
