package obverix.CashDrawerTriggerSDK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import org.junit.Test;

import java.nio.charset.StandardCharsets;

/** The device functions, each from the app's buttons against the stand-in devices. */
public class DeviceFunctionsTest extends ScreenTestBase {

    @Test
    public void pollingShowsTheModelAndLoginState() {
        start();
        loginDt205("1234");
        assertEquals("Device Name: DT205, State: Login", press("Polling"));
    }

    @Test
    public void firmwareVersion() {
        start();
        connect("DT205");
        host.page("Control");
        assertEquals("Name: DT205, Version: V1.06", press("FW Version"));
    }

    @Test
    public void dt205LoginNeedsPollingAndTheBoundPin() {
        start();
        connect("DT205");
        assertEquals("Command Name: Login, Error: Please polling first.", press("Login"));
        assertEquals("Command Name: Binding, Error: Please polling first.", press("Binding"));
        press("Polling");
        host.type("etPinA", "1234");
        assertEquals("Binding is executed successful.", press("Binding"));
        press("Polling");
        host.type("etPinA", "4321");
        assertEquals("Command Name: Login, Error: PASSWORD_ERROR", press("Login"));
        press("Polling");
        host.type("etPinA", "1234");
        assertEquals("Login is executed successful.", press("Login"));
    }

    @Test
    public void logout() {
        start();
        loginDt205("1234");
        assertEquals("Logout is executed successful.", press("Logout"));
        assertEquals("Device Name: DT205, State: Logout", press("Polling"));
    }

    @Test
    public void unbindingFromLoginAPutsBackTheDefaultKey() {
        start();
        loginDt205("1234");
        assertEquals("Command Name: Unbinding, Error: Please polling first.", press("Unbinding"));
        press("Polling");
        assertEquals("Unbinding is executed successful.", press("Unbinding"));
        assertEquals("Device Name: DT205, State: Login", press("Polling"));
        press("Logout");
        assertEquals("Device Name: DT205, State: Logout and using default key", press("Polling"));
    }

    @Test
    public void continuationCodeLogsInFromLoginBAndUnbinds() {
        start();
        loginDt205("5678");
        host.press("Create CC");
        String code = ((TextView) host.activity.findViewById(R.id.tvContinuationCode)).getText().toString();
        assertEquals("5E1F2A3B4C5D6E7F", code);
        press("Logout");
        host.page("Login B");
        host.type("etContinuationCode", code.substring(1));
        host.type("etPinB", "5678");
        press("Polling");
        assertEquals("Command Name: GetMobileIMEI, Error: Wrong length of continuation code. It should be 16.",
                press("Login by CC"));
        host.type("etContinuationCode", code);
        assertEquals("Login is executed successful.", press("Login by CC"));
        press("Polling");
        assertEquals("Unbinding is executed successful.", press("Unbinding"));
    }

    @Test
    public void openDrawerNeedsALoginThenReportsTheStatusChange() {
        start();
        connect("DT205");
        host.page("Control");
        assertEquals("Command Name: TriggerToOpenDrawer, Error: ACCESS_LEVEL_ERROR", press("Open Drawer"));
        host.page("Login A");
        bindAndLoginDt205("1234");
        host.page("Control");
        assertEquals("TriggerToOpenDrawer is executed successful.", press("Open Drawer"));
        assertEquals("Status Changed: Cash Drawer is opened.", next());
    }

    @Test
    public void otaRandomEndsWithTheKeyTheDeviceChose() {
        start();
        loginDt205("1234");
        host.page("Control");
        String line = press("OTA Random");
        assertEquals("OTARandom: " + host.dt205.getOtaKey(), line);
    }

    @Test
    public void drawerStatusFollowsTheDrawerAndTheSensor() {
        start();
        loginDt205("1234");
        host.page("Control");
        assertEquals("Cash Drawer status is : Close", press("Drawer Status"));
        host.dt205.openByHand();
        assertEquals("Status Changed: Cash Drawer is opened.", next());
        assertEquals("Cash Drawer status is : Open", press("Drawer Status"));
        host.page("Set Setting");
        press("Sensor Off");
        host.page("Control");
        assertEquals("Cash Drawer status is : WithoutSensor", press("Drawer Status"));
    }

    @Test
    public void triggerCounterCountsOpeningsAndResets() {
        start();
        loginDt205("1234");
        host.page("Control");
        press("Open Drawer");
        next();
        host.dt205.closeByHand();
        next();
        press("Open Drawer");
        next();
        assertEquals("Usage Count: 2", press("Get Counter"));
        assertEquals("ResetTriggerCounter is executed successful.", press("Reset Counter"));
        assertEquals("Usage Count: 0", press("Get Counter"));
    }

    @Test
    public void sensorType() {
        start();
        loginDt205("1234");
        host.page("Set Setting");
        assertEquals("SetSensorType is executed successful.", press("Type B"));
        host.page("Get Setting");
        assertEquals("Sensor Type is Type-B.", press("Sensor Type"));
        host.page("Set Setting");
        press("Type A");
        host.page("Get Setting");
        assertEquals("Sensor Type is Type-A.", press("Sensor Type"));
    }

    @Test
    public void dt205SensorStoresTheInverse() {
        start();
        loginDt205("1234");
        host.page("Set Setting");
        assertEquals("SetSensorStatus is executed successful.", press("Sensor Off"));
        assertTrue(host.dt205.getLastFrame().startsWith("C01,01"));
        host.page("Get Setting");
        assertEquals("Sensor is disabled.", press("Sensor Status"));
        host.page("Set Setting");
        press("Sensor On");
        assertTrue(host.dt205.getLastFrame().startsWith("C01,00"));
        host.page("Get Setting");
        assertEquals("Sensor is enabled.", press("Sensor Status"));
    }

    @Test
    public void dt205RemindTimeoutInWholeSeconds() {
        start();
        loginDt205("1234");
        host.page("Set Setting");
        host.type("etRemindTimeout", "127");
        assertEquals("SetRemindTimeout is executed successful.", press("Set Remind Timeout"));
        assertEquals("C02,FE", host.dt205.getLastFrame().substring(0, 6));
        host.page("Get Setting");
        assertEquals("Remind Timeout: 127", press("Remind Timeout"));
        host.page("Set Setting");
        host.type("etRemindTimeout", "9");
        assertEquals("Command Name: SetRemindTimeout, Error: Invalid Second: 9, Supported Range: 10~127s",
                press("Set Remind Timeout"));
        host.type("etRemindTimeout", "");
        assertEquals("Command Name: SetRemindTimeout, Error: Invalid Second: 0, Supported Range: 10~127s",
                press("Set Remind Timeout"));
        host.type("etRemindTimeout", "12.5");
        assertEquals("Command Name: SetRemindTimeout, Error: Invalid Second: 12.5", press("Set Remind Timeout"));
    }

    @Test
    public void deviceNamePast27CharactersIsCut() {
        start();
        loginDt205("1234");
        host.page("Set Setting");
        host.type("etDeviceName", "Front Counter Drawer Number 12");
        assertEquals("SetDeviceName is executed successful.", press("Set Device Name"));
        // the large MTU carries the whole frame in one write, and no tail follows it
        assertEquals("\u0002" + host.dt205.getLastFrame() + "\r",
                new String(shadowOf(host.dt205.getGatt()).getLatestWrittenBytes(), StandardCharsets.ISO_8859_1));
        host.page("Get Setting");
        assertEquals("Device Name: Front Counter Drawer Number", press("Device Name"));
    }

    @Test
    public void updateSetting() {
        start();
        loginDt205("1234");
        host.page("Set Setting");
        assertEquals("UpdateSettingChanges is executed successful.", press("Update Setting"));
    }

    @Test
    public void dt305LoginTakesThePlainPassword() {
        start();
        loginDt305("2468");
        assertEquals("Device Name: DT305, State: Login", press("Polling"));
        press("Logout");
        host.type("etPinA", "1357");
        assertEquals("Command Name: DT305Login, Error: PASSWORD_ERROR", press("Login"));
    }

    @Test
    public void dt305RemindTimeoutInHalfSeconds() {
        start();
        loginDt305("2468");
        host.page("Set Setting");
        host.type("etRemindTimeout", "12.5");
        assertEquals("SetRemindTimeout is executed successful.", press("Set Remind Timeout"));
        host.page("Get Setting");
        assertEquals("Remind Timeout: 12.5", press("Remind Timeout"));
        host.page("Set Setting");
        host.type("etRemindTimeout", "127.6");
        assertEquals("Command Name: SetRemindTimeout, Error: Invalid Second: 127.6, Supported Range: 10~127.5s",
                press("Set Remind Timeout"));
        host.type("etRemindTimeout", ".");
        assertEquals("Command Name: SetRemindTimeout, Error: Invalid Second: .", press("Set Remind Timeout"));
    }

    @Test
    public void timeoutsAreStoredInHalfSecondsAndWholeSeconds() {
        start();
        loginDt305("2468");
        host.page("Set Setting");
        host.type("etRemindTimeout", "12.3");
        press("Set Remind Timeout");
        assertEquals("C02,18", host.dt305.getLastFrame().substring(0, 6));
        host.page("Get Setting");
        assertEquals("Remind Timeout: 12.0", press("Remind Timeout"));
        host.page("Set Setting");
        host.type("etRemindTimeout", "127.5");
        press("Set Remind Timeout");
        assertEquals("C02,FF", host.dt305.getLastFrame().substring(0, 6));
        host.type("etAlarmTimeout", "255");
        press("Set Alarm Timeout");
        assertEquals("C04,FF", host.dt305.getLastFrame().substring(0, 6));
        host.page("Get Setting");
        assertEquals("Remind Timeout: 127.5", press("Remind Timeout"));
        assertEquals("Alarm Timeout: 255", press("Alarm Timeout"));
    }

    @Test
    public void dt305Alarm() {
        start();
        loginDt305("2468");
        host.page("Set Setting");
        assertEquals("SetAlarmStatus is executed successful.", press("Alarm On"));
        host.type("etAlarmTimeout", "45");
        assertEquals("SetAlarmTimeout is executed successful.", press("Set Alarm Timeout"));
        host.type("etAlarmTimeout", "256");
        assertEquals("Command Name: SetAlarmTimeout, Error: Invalid Second: 256, Supported Range: 10~255s",
                press("Set Alarm Timeout"));
        host.type("etAlarmTimeout", "45.5");
        assertEquals("Command Name: SetAlarmTimeout, Error: Invalid Second: 45.5", press("Set Alarm Timeout"));
        host.page("Get Setting");
        assertEquals("Alarm is enabled.", press("Alarm Status"));
        assertEquals("Alarm Timeout: 45", press("Alarm Timeout"));
        host.page("Set Setting");
        press("Alarm Off");
        host.page("Get Setting");
        assertEquals("Alarm is disabled.", press("Alarm Status"));
    }

    @Test
    public void dt305SensorStoresItsOwnEncoding() {
        start();
        loginDt305("2468");
        host.page("Set Setting");
        press("Sensor Off");
        assertTrue(host.dt305.getLastFrame().startsWith("C01,00"));
        host.page("Get Setting");
        assertEquals("Sensor is disabled.", press("Sensor Status"));
    }

    @Test
    public void deviceEvents() {
        start();
        loginDt305("2468");
        host.page("Set Setting");
        press("Alarm On");
        host.dt305.openByHand();
        assertEquals("Status Changed: Cash Drawer is opened.", next());
        assertEquals("Open Alert: Cash Drawer is opened.", next());
        host.waitSeconds(30);
        assertEquals("Open Reminding: Cash Drawer is opened.", next());
        host.dt305.closeByHand();
        assertEquals("Status Changed: Cash Drawer is closed.", next());
    }

    @Test
    public void unansweredCommandTimesOutAndTheNextStillGoesOut() {
        start();
        connect("DT205");
        host.dt205.setSilent(true);
        host.press("Polling");
        assertTrue(host.waitUntil(() -> "D".equals(host.dt205.getLastFrame())));
        host.waitSeconds(5);
        assertEquals("Command Name: Polling, Error: The device didn't reply command in a period", next());
        host.dt205.setSilent(false);
        host.page("Control");
        assertEquals("Name: DT205, Version: V1.06", press("FW Version"));
    }
}
