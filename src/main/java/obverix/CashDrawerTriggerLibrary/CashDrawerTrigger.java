/*
 * Exposes a Bluetooth LE cash-drawer trigger as a set of request methods whose results come back
 * through one callback listener. Each public request builds a GNetCommand and attaches failure and
 * success handlers that turn the reply into a listener call. It then queues the command on a
 * SyncProtocolController, whose send listener writes the bytes through BLEConnectionService.
 * Incoming packages reach the controller through the BLE events listener, which also starts and
 * stops the controller as the connection comes up and goes down, and turns device-initiated drawer
 * events into listener calls. Login, binding and unbinding need a key captured by an earlier
 * polling reply and consumed on use, and several requests change their encoding when the connected
 * device's name starts with "DT305".
 */
package obverix.CashDrawerTriggerLibrary;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import obverix.CashDrawerTriggerLibrary.base.ApiCommandDeque;
import obverix.CashDrawerTriggerLibrary.base.command.GNetCommand;
import obverix.CashDrawerTriggerLibrary.base.command.GNetEnums;
import obverix.CashDrawerTriggerLibrary.base.controller.SyncProtocolController;
import obverix.CashDrawerTriggerLibrary.base.tools.GLog;
import obverix.CashDrawerTriggerLibrary.command.ControlDeviceCommand;
import obverix.CashDrawerTriggerLibrary.command.GetCashDrawerStatusCommand;
import obverix.CashDrawerTriggerLibrary.command.GetEEPROMCommand;
import obverix.CashDrawerTriggerLibrary.command.GetEepromByFunctionCommand;
import obverix.CashDrawerTriggerLibrary.command.GetFirmwareVersionCommand;
import obverix.CashDrawerTriggerLibrary.command.GetUsageStatisticCommand;
import obverix.CashDrawerTriggerLibrary.command.LoginCommand;
import obverix.CashDrawerTriggerLibrary.command.LogoutCommand;
import obverix.CashDrawerTriggerLibrary.command.PollingDeviceCommand;
import obverix.CashDrawerTriggerLibrary.command.ResetUsageStatisticCommand;
import obverix.CashDrawerTriggerLibrary.command.SetEEPROMCommand;
import obverix.CashDrawerTriggerLibrary.command.SetEepromByFunctionCommand;
import obverix.CashDrawerTriggerLibrary.command.SetPasswordCommand;
import obverix.CashDrawerTriggerLibrary.command.TriggerCashDrawerCommand;
import obverix.CashDrawerTriggerLibrary.command.UpdateSettingsCommand;

import java.math.BigDecimal;
import java.security.SecureRandom;

/**
 * Holds the per-connection state shared by the request methods: the BLE service, the protocol
 * controller that commands are queued on, the connected device name, and keys captured during
 * polling and the OTA exchange. connect must run before any method that tests mBleDeviceName for
 * the "DT305" prefix.
 */
public class CashDrawerTrigger extends AppCompatActivity  {

    private final String TAG = CashDrawerTrigger.class.getSimpleName();
    /**
     * Alphabet for randomAlphaNumeric; its 16 characters are the upper-case hexadecimal digits, so
     * every generated string is valid hex text.
     */
    private static final String ALPHA_NUMERIC_STRING = "ABCDEF0123456789";
    /**
     * Shared SecureRandom that supplies the challenge strings for both rounds of getOTAKey.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    public static final String SDK_VERSION = "1.0.6";

    /**
     * Request code passed to requestPermissions when getIMEI finds READ_PHONE_STATE missing; the
     * host activity's permission-result callback receives it.
     */
    private static final int REQUEST_CODE_READ_PHONE_STATE = 2695;

    /**
     * Used for the permission check, the permission request and the content resolver that supplies
     * the Android ID.
     */
    private final Activity m_oActivity;

    private BLEConnectionService m_oBleConnService;
    /**
     * Created once in the constructor and registered with the BLE service, so connection,
     * descriptor, RSSI and package events all arrive at the anonymous listener built by
     * getBleEventsListener.
     */
    private final BLEConnectionService.IBleEventsListener m_oBleEventsListener;
    /**
     * Receives every queued command and, through parseCommand, every non-event package; started on
     * CONNECTED and stopped on DISCONNECTED.
     */
    private SyncProtocolController mSyncProtocolController;
    /**
     * Set by connect from the device's name and null until then; the DT305 branches in login,
     * setSensorStatus and getSensorStatus read it.
     */
    private String mBleDeviceName;

    /**
     * The two general helpers and several success handlers skip reporting while this is null.
     */
    private CashDrawerTriggerCallbackListener cashDrawerTriggerCallbackListener = null;

    /**
     * Callback surface for every result. commandName in the general callbacks is one of the
     * COMMAND_NAME_ constants, or "GetMobileIMEI" when a continuation code has the wrong length.
     */
    public interface CashDrawerTriggerCallbackListener {
        // GNetCommand
        void onDidGeneralError(String commandName, String errorReason);

        void onDidGeneralSuccess(String commandName);

        /**
         * Reached from onReadRemoteRssi after getBleRssi asks the service for a reading.
         */
        void onDidGetBleRssi(int rssiValue);

        // CashDrawer Event
        void onEventConnectionStateChanged(String connStateName);

        /**
         * Fired only when a descriptor write succeeds; failed writes are retried after one second,
         * not reported.
         */
        void onEventNotificationEnabled();

        /**
         * Fired for an event package with code 'a' whose payload is exactly ASCII "01".
         */
        void onEventOpenAlert();

        /**
         * Fired for an event package with code 'r' whose payload is exactly ASCII "01".
         */
        void onEventOpenReminding();

        /**
         * isOpened is true for payload ASCII "01" and false for "00" under event code 'c'.
         */
        void onEventStatusChanged(boolean isOpened);

        // CashDrawerTrigger function
        void onDidPolling(String productName, String loginState);

        void onDidGetFirmwareVersion(String hardwareInfo, String firmwareInfo);

        void onDidGetTriggerCounter(int triggerCounter);

        void onDidGetCashDrawerStatus(CashDrawerStatus status);

        /**
         * SensorType_B is also reported for any stored value other than "00" or "01".
         */
        void onDidGetSensorType(SensorType sensorType);

        void onDidGetSensorStatus(boolean isEnabled);

        /**
         * The DT205 path passes whole seconds such as "30"; the DT305 path passes a double
         * rendered like "12.5".
         */
        void onDidGetRemindTimeout(String second);

        void onDidGetAlarmStatus(boolean isEnabled);

        /**
         * Values read at or below 10 are reported as 10.
         */
        void onDidGetAlarmTimeout(int second);

        void onDidGetDeviceName(String deviceName);

        /**
         * Hex text of the second-round OTA reply after it is decrypted.
         */
        void onDidGetOTAKey(String OTAKey);
    }

    /**
     * Key from the latest successful polling reply. login, binding and unbinding read it and set
     * it back to null after queuing their command, so each needs its own polling first; without a
     * key they report "Please polling first.".
     */
    private GNetPlusKey m_oGNetPlusKey = null;

    /**
     * Wires both directions of traffic: BLE events flow into the listener from
     * getBleEventsListener, and bytes the controller wants sent go to sendDataToDevice. The device
     * name the controller hands its send listener is ignored because only this one service is
     * held.
     */
    public CashDrawerTrigger(Activity oActivity, BLEConnectionService bleConnService) {
        m_oActivity = oActivity;

        m_oBleConnService = bleConnService;
        m_oBleEventsListener = getBleEventsListener();
        m_oBleConnService.setBleEventsListener(m_oBleEventsListener);

        mSyncProtocolController = new SyncProtocolController();
        mSyncProtocolController.setOnNotifyToSendListener((bytesToSend, deviceName) -> {
            m_oBleConnService.sendDataToDevice(bytesToSend);
        });
    }

    public void setCashDrawerTriggerCallbackListener(CashDrawerTriggerCallbackListener cashDrawerTriggerCallbackListener) {
        this.cashDrawerTriggerCallbackListener = cashDrawerTriggerCallbackListener;
    }

    /**
     * Builds a 16-character string by drawing each character uniformly from the 16-character
     * alphabet; count-- != 0 runs the body exactly 16 times, as count goes from 16 down to 1.
     */
    public static String randomAlphaNumeric() {
        StringBuilder builder = new StringBuilder();
        int count = 16;
        while (count-- != 0) {
            int character = RANDOM.nextInt(ALPHA_NUMERIC_STRING.length());
            builder.append(ALPHA_NUMERIC_STRING.charAt(character));
        }
        return builder.toString();
    }

    /**
     * Key built from the first OTA challenge; its AES key decrypts the first reply.
     */
    private GNetPlusKey m_oGNetPlusOTAKey = null;
    /**
     * Key built from the second challenge and the CRC of the first decrypted reply; its AES key is
     * used throughout the second round of getOTAKey.
     */
    private GNetPlusKey m_oGNetPlusRnBKey = null;

    /**
     * Turns the id from getIMEI into hex text by XORing the first 8 bytes of its hex decoding with
     * oIVKey and re-encoding them without separators. login(password, continuationCode) applies
     * the same XOR step in getIMEI(String). The decoding must yield at least 8 bytes for the loop.
     */
    public String getContinuationCode() {
        byte[] oIVKey = new byte[]{0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
        byte[] oOutput = new byte[8];
        byte[] oIMEI = ConvertTools.HexStringToByteArray(getIMEI());
        for (int ndx = 0; ndx < 8; ndx++) {
            oOutput[ndx] = (byte) (oIMEI[ndx] ^ oIVKey[ndx]);
        }
        return ConvertTools.byteArrayToHexString(oOutput, "");
    }

    /**
     * Passed as commandName to onDidGeneralError and onDidGeneralSuccess so the listener can tell
     * which request finished.
     */
    private static final String COMMAND_NAME_POLLING = "Polling";
    private static final String COMMAND_NAME_LOGIN = "Login";
    private static final String COMMAND_NAME_LOGOUT = "Logout";
    private static final String COMMAND_NAME_BINDING = "Binding";
    private static final String COMMAND_NAME_UNBINDING = "Unbinding";
    private static final String COMMAND_NAME_SET_SENSOR_TYPE = "SetSensorType";
    private static final String COMMAND_NAME_GET_SENSOR_TYPE = "GetSensorType";
    private static final String COMMAND_NAME_SET_SENSOR_STATUS = "SetSensorStatus";
    private static final String COMMAND_NAME_GET_SENSOR_STATUS = "GetSensorStatus";
    private static final String COMMAND_NAME_SET_REMIND_TIMEOUT = "SetRemindTimeout";
    private static final String COMMAND_NAME_GET_REMIND_TIMEOUT = "GetRemindTimeout";
    private static final String COMMAND_NAME_SET_ALARM_STATUS = "SetAlarmStatus";
    private static final String COMMAND_NAME_GET_ALARM_STATUS = "GetAlarmStatus";
    private static final String COMMAND_NAME_SET_ALARM_TIMEOUT = "SetAlarmTimeout";
    private static final String COMMAND_NAME_GET_ALARM_TIMEOUT = "GetAlarmTimeout";
    private static final String COMMAND_NAME_SET_DEVICE_NAME = "SetDeviceName";
    private static final String COMMAND_NAME_GET_DEVICE_NAME = "GetDeviceName";
    private static final String COMMAND_NAME_GET_FIRMWARE_VERSION = "GetFirmwareVersion";
    private static final String COMMAND_NAME_GET_CASH_DRAWER_STATUS = "GetCashDrawerStatus";
    private static final String COMMAND_NAME_GET_TRIGGER_COUNTER = "GetTriggerCounter";
    private static final String COMMAND_NAME_RESET_TRIGGER_COUNTER = "ResetTriggerCounter";
    private static final String COMMAND_NAME_TRIGGER_TO_OPEN_DRAWER = "TriggerToOpenDrawer";
    private static final String COMMAND_NAME_UPDATE_SETTING_CHANGES = "UpdateSettingChanges";
    private static final String COMMAND_NAME_SendOTARandom = "SendOTARandom";

    private static final String COMMAND_NAME_DT305LOGIN = "DT305Login";
    private static final String COMMAND_NAME_SET_DT305_PASSWORD = "SetDT305Password";

    /**
     * DT305 devices get the password in plain form through dt305Login and need no polling key. For
     * other devices, the client key derived from the Android-ID string and the password is passed
     * with the polling AES key to Encrypt, and the hex of the result is the login payload. A null
     * id means permission was just requested; the method returns with the key still held, so a
     * repeat call after the grant can proceed.
     */
    public void login(String productPassword) {
        if (mBleDeviceName.startsWith("DT305")) {
            dt305Login(productPassword);
            return;
        }
        if (m_oGNetPlusKey != null) {
            try {
                String phoneIMEI = getIMEI();
                if (phoneIMEI == null) {
                    return;
                }
                byte[] oAESKey = m_oGNetPlusKey.getAESKey();
                byte[] oClientKey = GNetPlusKey.getClientKey(phoneIMEI, productPassword);
                byte[] oP = GNetPlusKey.Encrypt(oClientKey, oAESKey);

                LoginCommand loginCommand = new LoginCommand(ConvertTools.byteArrayToHexString(oP, ""));

                loginCommand.addOnFailureListener((command, error) -> onDidGeneralError(COMMAND_NAME_LOGIN, error));
                loginCommand.addOnSuccessListener((data) -> onDidGeneralSuccess(COMMAND_NAME_LOGIN));

                sendCommand(loginCommand);

                // Reached only after the command is queued; an exception anywhere above is only
                // logged, makes no listener call and leaves the key in place.
                m_oGNetPlusKey = null;

            } catch (Exception e) {
                Log.d("Login Exception: ", e.toString());
            }

        } else {
            onDidGeneralError(COMMAND_NAME_LOGIN, "Please polling first.");
        }
    }

    /**
     * Same as login(String) except the id comes from a continuation code rather than the Android
     * ID, and there is no DT305 branch. A code of the wrong length is reported under
     * "GetMobileIMEI" and the key is kept.
     */
    public void login(String productPassword, String continuationCode) {
        if (m_oGNetPlusKey != null) {
            try {
                String phoneIMEI = getIMEI(continuationCode);
                if (phoneIMEI == null) {
                    return;
                }

                byte[] oAESKey = m_oGNetPlusKey.getAESKey();
                byte[] oClientKey = GNetPlusKey.getClientKey(phoneIMEI, productPassword);
                byte[] oP = GNetPlusKey.Encrypt(oClientKey, oAESKey);

                LoginCommand loginCommand = new LoginCommand(ConvertTools.byteArrayToHexString(oP, ""));

                loginCommand.addOnFailureListener((command, error) -> onDidGeneralError(COMMAND_NAME_LOGIN, error));
                loginCommand.addOnSuccessListener((data) -> onDidGeneralSuccess(COMMAND_NAME_LOGIN));

                sendCommand(loginCommand);

                m_oGNetPlusKey = null;

            } catch (Exception e) {
                Log.d("Login Exception: ", e.toString());
            }

        } else {
            onDidGeneralError(COMMAND_NAME_LOGIN, "Please polling first.");
        }
    }

    /**
     * Sends the password text itself as the LoginCommand payload, without polling or encryption.
     */
    public void dt305Login(final String productPassword) {
        LoginCommand loginCommand = new LoginCommand(productPassword);

        loginCommand.addOnFailureListener((command, error) -> onDidGeneralError(COMMAND_NAME_DT305LOGIN, error));
        loginCommand.addOnSuccessListener((data) -> onDidGeneralSuccess(COMMAND_NAME_DT305LOGIN));

        sendCommand(loginCommand);
    }

    /**
     * Sends the new password text unchanged; results are reported under "SetDT305Password".
     */
    public void setDT305Password(final String productPassword) {
        SetPasswordCommand setPasswordCommand = new SetPasswordCommand(productPassword);

        setPasswordCommand.addOnFailureListener((command, error) -> onDidGeneralError(COMMAND_NAME_SET_DT305_PASSWORD, error));
        setPasswordCommand.addOnSuccessListener((data) -> onDidGeneralSuccess(COMMAND_NAME_SET_DT305_PASSWORD));

        sendCommand(setPasswordCommand);
    }

    /**
     * Mirrors login but passes the derived client key and the polling AES key to Decrypt instead
     * of Encrypt, and sends the hex result as a SetPasswordCommand. A null id returns early with
     * the key still held, as in login.
     */
    public void binding(String clientKey) {
        if (m_oGNetPlusKey != null) {
            try {
                String phoneIMEI = getIMEI();
                if (phoneIMEI == null) {
                    return;
                }
                byte[] oAESKey = m_oGNetPlusKey.getAESKey();
                byte[] oClientKey = GNetPlusKey.getClientKey(phoneIMEI, clientKey);
                byte[] oP = GNetPlusKey.Decrypt(oClientKey, oAESKey);

                SetPasswordCommand bindingCommand = new SetPasswordCommand(ConvertTools.byteArrayToHexString(oP, ""));

                bindingCommand.addOnFailureListener((command, error) -> onDidGeneralError(COMMAND_NAME_BINDING, error));
                bindingCommand.addOnSuccessListener((data) -> onDidGeneralSuccess(COMMAND_NAME_BINDING));

                sendCommand(bindingCommand);

                m_oGNetPlusKey = null;

            } catch (Exception e) {
                Log.d("Decrypt Error", e.toString());
            }

        } else {
            cashDrawerTriggerCallbackListener.onDidGeneralError(COMMAND_NAME_BINDING, "Please polling first.");
        }
    }

    /**
     * Uses a fixed client key of sixteen 0xFF bytes instead of one derived from an id and
     * password, so it needs no device id and no permission. The result of Decrypt with the polling
     * AES key is sent as a SetPasswordCommand, and the key is consumed as in binding.
     */
    public void unbinding() {
        if (m_oGNetPlusKey != null) {
            try {
                byte[] oAESKey = m_oGNetPlusKey.getAESKey();

                byte[] oClientKey = new byte[16];
                for (int ndx = 0; ndx < 16; ndx++) oClientKey[ndx] = (byte) 0xFF;
                byte[] oP = GNetPlusKey.Decrypt(oClientKey, oAESKey);

                SetPasswordCommand unbindingCommand = new SetPasswordCommand(ConvertTools.byteArrayToHexString(oP, ""));

                unbindingCommand.addOnFailureListener((command, error) -> onDidGeneralError(COMMAND_NAME_UNBINDING, error));
                unbindingCommand.addOnSuccessListener((data) -> onDidGeneralSuccess(COMMAND_NAME_UNBINDING));

                sendCommand(unbindingCommand);

                m_oGNetPlusKey = null;

            } catch (Exception e) {
                Log.d("Decrypt Error", e.toString());
            }

        } else {
            cashDrawerTriggerCallbackListener.onDidGeneralError(COMMAND_NAME_UNBINDING, "Please polling first.");
        }
    }

    /**
     * Needs no polling key; outcomes go through the general helpers under "Logout".
     */
    public void logout() {
        LogoutCommand logoutCommand = new LogoutCommand();

        logoutCommand.addOnFailureListener((command, error) -> onDidGeneralError(COMMAND_NAME_LOGOUT, error));
        logoutCommand.addOnSuccessListener((data) -> onDidGeneralSuccess(COMMAND_NAME_LOGOUT));

        sendCommand(logoutCommand);
    }

    /**
     * The only place m_oGNetPlusKey is set: a successful reply stores its mKey, replacing any
     * unused earlier key, before the listener hears the product name and login state. The key is
     * stored even when no listener is set.
     */
    public void polling() {
        PollingDeviceCommand pollingDeviceCommand = new PollingDeviceCommand();

        pollingDeviceCommand.addOnFailureListener((command, error) -> onDidGeneralError(COMMAND_NAME_POLLING, error));
        pollingDeviceCommand.addOnSuccessListener((pollingObj) -> {
            this.m_oGNetPlusKey = pollingObj.mKey;
            if (cashDrawerTriggerCallbackListener != null) {
                cashDrawerTriggerCallbackListener.onDidPolling(pollingObj.mProductName, pollingObj.mLoginState);
            }
        });

        sendCommand(pollingDeviceCommand);
    }

    public void getFirmwareVersion() {
        GetFirmwareVersionCommand getFirmwareVersionCommand = new GetFirmwareVersionCommand();

        getFirmwareVersionCommand.addOnFailureListener((command, error) -> onDidGeneralError(COMMAND_NAME_GET_FIRMWARE_VERSION, error));
        getFirmwareVersionCommand.addOnSuccessListener((obj) -> {
            if (cashDrawerTriggerCallbackListener != null) {
                cashDrawerTriggerCallbackListener.onDidGetFirmwareVersion(obj.mHardwareInfo, obj.mFirmwareInfo);
            }
        });

        sendCommand(getFirmwareVersionCommand);
    }

    /**
     * Success is reported as a general success; a drawer state change, when the device sends one,
     * arrives separately through the 'c' event in onGNetPackageReceived.
     */
    public void triggerToOpenDrawer() {
        TriggerCashDrawerCommand triggerCashDrawerCommand = new TriggerCashDrawerCommand();

        triggerCashDrawerCommand.addOnFailureListener((command, error) -> onDidGeneralError(COMMAND_NAME_TRIGGER_TO_OPEN_DRAWER, error));
        triggerCashDrawerCommand.addOnSuccessListener((data) -> onDidGeneralSuccess(COMMAND_NAME_TRIGGER_TO_OPEN_DRAWER));

        sendCommand(triggerCashDrawerCommand);
    }

    /**
     * Runs a two-round exchange chained through success handlers, so the second command is queued
     * only after the first reply arrives. Round one sends "i" plus a random challenge and decrypts
     * the reply with a key built from that challenge. Round two sends "p" plus hex of data derived
     * from that reply and a second key, then decrypts the second reply into the OTA key.
     */
    public void getOTAKey() {
        String strClientA = randomAlphaNumeric();
        m_oGNetPlusOTAKey = new GNetPlusKey(strClientA.getBytes());
        ControlDeviceCommand controlDeviceCommand = new ControlDeviceCommand("i" + strClientA);

        controlDeviceCommand.addOnSuccessListener((bytes) -> {
            byte[] oData = new byte[32];
            // Replies shorter than 33 bytes are dropped without any callback; otherwise the first
            // byte is skipped and the next 32 are taken.
            if (bytes.length >= 33) {
                System.arraycopy(bytes, 1, oData, 0, 32);
                if (m_oGNetPlusOTAKey != null) {
                    byte[] oAESKey = m_oGNetPlusOTAKey.getAESKey();
                    try {
                        // The 32 reply bytes go through TwoBytesASCIICombineOne before being
                        // decrypted with the first challenge's AES key.
                        byte[] oD = GNetPlusKey.Decrypt(ConvertTools.TwoBytesASCIICombineOne(oData), oAESKey);
                        String strClientB = randomAlphaNumeric();
                        // The 16-bit CRC of the decrypted data is split high byte first; a CRC of
                        // 0x1234 gives bRn {0x12, 0x34}, which seeds the second key together with
                        // a fresh challenge.
                        int crc = GNetPlusKey.getGNetPlusCRC(oD);
                        byte[] bRn = {(byte) ((crc >> 8) & 0xFF), (byte) (crc & 0xFF)};
                        m_oGNetPlusRnBKey = new GNetPlusKey(strClientB.getBytes(), bRn);
                        oAESKey = m_oGNetPlusRnBKey.getAESKey();
                        // This call passes the new AES key as the first argument and the decrypted
                        // data as the second; the hex of its result follows "p" in the second
                        // command.
                        oD = GNetPlusKey.Decrypt(oAESKey, oD);
                        ControlDeviceCommand controlDeviceCommand2 = new ControlDeviceCommand("p" + ConvertTools.byteArrayToHexString(oD, ""));

                        controlDeviceCommand2.addOnFailureListener((command, error) -> onDidGeneralError(COMMAND_NAME_SendOTARandom, error));
                        controlDeviceCommand2.addOnSuccessListener((bytes2) -> {
                            GLog.d(TAG, "getOTAKey2", bytes2);
                            byte[] oData2 = new byte[32];
                            // Same 33-byte minimum and 32-byte slice as the first round; a shorter
                            // reply ends the exchange silently.
                            if (bytes2.length >= 33) {
                                System.arraycopy(bytes2, 1, oData2, 0, 32);
                                if (m_oGNetPlusRnBKey != null) {
                                    byte[] oAESKey2 = m_oGNetPlusRnBKey.getAESKey();
                                    try {
                                        byte[] oD2 = GNetPlusKey.Decrypt(ConvertTools.TwoBytesASCIICombineOne(oData2), oAESKey2);

                                        cashDrawerTriggerCallbackListener.onDidGetOTAKey(ConvertTools.byteArrayToHexString(oD2, ""));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        });

                        sendCommand(controlDeviceCommand2);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        controlDeviceCommand.addOnFailureListener((command, error) -> onDidGeneralError(COMMAND_NAME_SendOTARandom, error));

        sendCommand(controlDeviceCommand);
    }

    /**
     * Clears the counter that getTriggerCounter reads.
     */
    public void resetTriggerCounter() {
        ResetUsageStatisticCommand cmd = new ResetUsageStatisticCommand();

        cmd.addOnFailureListener((command, error) -> onDidGeneralError(COMMAND_NAME_RESET_TRIGGER_COUNTER, error));
        cmd.addOnSuccessListener((data) -> onDidGeneralSuccess(COMMAND_NAME_RESET_TRIGGER_COUNTER));

        sendCommand(cmd);
    }

    public void getCashDrawerStatus() {
        GetCashDrawerStatusCommand cmd = new GetCashDrawerStatusCommand();

        cmd.addOnFailureListener((command, error) -> onDidGeneralError(COMMAND_NAME_GET_CASH_DRAWER_STATUS, error));
        cmd.addOnSuccessListener((status) -> {
            if (cashDrawerTriggerCallbackListener != null) {
                cashDrawerTriggerCallbackListener.onDidGetCashDrawerStatus(status);
            }
        });

        sendCommand(cmd);
    }

    public void getTriggerCounter() {
        GetUsageStatisticCommand cmd = new GetUsageStatisticCommand();

        cmd.addOnFailureListener((command, error) -> onDidGeneralError(COMMAND_NAME_GET_TRIGGER_COUNTER, error));
        cmd.addOnSuccessListener((integer) -> {
            if (cashDrawerTriggerCallbackListener != null) {
                cashDrawerTriggerCallbackListener.onDidGetTriggerCounter(integer);
            }
        });

        sendCommand(cmd);
    }

    /**
     * Maps each sensor type to the two-character hex text stored at the SENSOR_TYPE EEPROM
     * address.
     */
    public enum SensorType {

        SensorType_A("00"),
        SensorType_B("01");

        private String mValue;

        SensorType(String value) {
            this.mValue = value;
        }

        public String getValue() {
            return mValue;
        }

        /**
         * Any text without a match, null included, falls back to SensorType_B rather than failing.
         */
        public static SensorType getSensorType(String value) {
            for (SensorType sensorType : SensorType.values()) {
                if (sensorType.getValue().equals(value)) {
                    return sensorType;
                }
            }
            return SensorType_B;
        }
    }

    /**
     * Writes the type's value, "00" or "01", to the SENSOR_TYPE address.
     */
    public void setSensorType(SensorType type) {
        SetEEPROMCommand cmd = new SetEEPROMCommand(GNetEnums.Address.SENSOR_TYPE.getValue(), type.getValue());

        cmd.addOnFailureListener((command, error) -> onDidGeneralError(COMMAND_NAME_SET_SENSOR_TYPE, error));
        cmd.addOnSuccessListener((data) -> onDidGeneralSuccess(COMMAND_NAME_SET_SENSOR_TYPE));

        sendCommand(cmd);
    }

    /**
     * The stored value's meaning depends on the device: DT305 stores "01" for enabled, other
     * devices store "00" for enabled. getSensorStatus applies the same mapping when reading back.
     */
    public void setSensorStatus(boolean isEnabled) {
        String enableStr;
        if (mBleDeviceName.startsWith("DT305")) {
            enableStr = isEnabled ? "01" : "00";
        } else {
            enableStr = isEnabled ? "00" : "01";
        }

        SetEEPROMCommand cmd = new SetEEPROMCommand(GNetEnums.Address.SENSOR.getValue(), enableStr);

        cmd.addOnFailureListener((command, error) -> onDidGeneralError(COMMAND_NAME_SET_SENSOR_STATUS, error));
        cmd.addOnSuccessListener((data) -> onDidGeneralSuccess(COMMAND_NAME_SET_SENSOR_STATUS));

        sendCommand(cmd);
    }

    /**
     * Stores half-second units: the allowed 10 to 127 seconds are doubled by the left shift, so 30
     * s becomes 60 and is sent as "3C". Doubled values run from 20 to 254, so the hex always has
     * two digits. Out-of-range input is reported and nothing is sent.
     */
    public void setDT205RemindTimeout(int second) {
        String hexStr;
        if (second >= 10 && second <= 127) {
            int halfSeconds = second << 1;
            hexStr = Integer.toHexString(halfSeconds).toUpperCase();
        } else {
            if (cashDrawerTriggerCallbackListener != null) {
                cashDrawerTriggerCallbackListener.onDidGeneralError(COMMAND_NAME_SET_REMIND_TIMEOUT, "Invalid Second: " + second + ", Supported Range: 10~127s");
            }
            return;
        }

        SetEEPROMCommand cmd = new SetEEPROMCommand(GNetEnums.Address.REMIND_TIMEOUT.getValue(), hexStr);

        cmd.addOnFailureListener((command, error) -> onDidGeneralError(COMMAND_NAME_SET_REMIND_TIMEOUT, error));
        cmd.addOnSuccessListener((data) -> onDidGeneralSuccess(COMMAND_NAME_SET_REMIND_TIMEOUT));

        sendCommand(cmd);
    }

    /**
     * Accepts 10 to 127.5 seconds, rounds half-up to one decimal, doubles and truncates to whole
     * half-seconds: 12.5 gives 25, sent as "19", and 127.5 gives 255, sent as "FF". A value such
     * as 12.3 doubles to 24.6 and truncates to 24.
     */
    public void setDT305RemindTimeout(double second) {
        String hexStr;
        if (!(second < 10) && !(second > 127.5)) {
            BigDecimal bigDecimal = new BigDecimal(second);
            BigDecimal rounded = bigDecimal.setScale(1, BigDecimal.ROUND_HALF_UP);
            int halfSeconds = (int) (rounded.doubleValue() * 2);
            hexStr = Integer.toHexString(halfSeconds).toUpperCase();
        } else {
            if (cashDrawerTriggerCallbackListener != null) {
                cashDrawerTriggerCallbackListener.onDidGeneralError(COMMAND_NAME_SET_REMIND_TIMEOUT, "Invalid Second: " + second + ", Supported Range: 10~127.5s");
            }
            return;
        }

        SetEEPROMCommand cmd = new SetEEPROMCommand(GNetEnums.Address.REMIND_TIMEOUT.getValue(), hexStr);

        cmd.addOnFailureListener((command, error) -> onDidGeneralError(COMMAND_NAME_SET_REMIND_TIMEOUT, error));
        cmd.addOnSuccessListener((data) -> onDidGeneralSuccess(COMMAND_NAME_SET_REMIND_TIMEOUT));

        sendCommand(cmd);
    }

    /**
     * Unlike sensor status, "01" means enabled on every device; getAlarmStatus treats any value
     * other than "00" as enabled.
     */
    public void setAlarmStatus(boolean isEnabled) {
        String enableStr = isEnabled ? "01" : "00";
        SetEEPROMCommand cmd = new SetEEPROMCommand(GNetEnums.Address.ALARM.getValue(), enableStr);

        cmd.addOnFailureListener((command, error) -> onDidGeneralError(COMMAND_NAME_SET_ALARM_STATUS, error));
        cmd.addOnSuccessListener((data) -> onDidGeneralSuccess(COMMAND_NAME_SET_ALARM_STATUS));

        sendCommand(cmd);
    }

    /**
     * Stores whole seconds from 10 to 255 as upper-case hex without padding: 200 becomes "C8", and
     * 10 becomes the single character "A".
     */
    public void setAlarmTimeout(int second) {
        String hexStr;
        if (second >= 10 && second <= 255) {
            hexStr = Integer.toHexString(second).toUpperCase();
        } else {
            if (cashDrawerTriggerCallbackListener != null) {
                cashDrawerTriggerCallbackListener.onDidGeneralError(COMMAND_NAME_SET_ALARM_TIMEOUT, "Invalid Second: " + second + ", Supported Range: 10~255s");
            }
            return;
        }

        SetEEPROMCommand cmd = new SetEEPROMCommand(GNetEnums.Address.ALARM_TIMEOUT.getValue(), hexStr);

        cmd.addOnFailureListener((command, error) -> onDidGeneralError(COMMAND_NAME_SET_ALARM_TIMEOUT, error));
        cmd.addOnSuccessListener((data) -> onDidGeneralSuccess(COMMAND_NAME_SET_ALARM_TIMEOUT));

        sendCommand(cmd);
    }

    /**
     * Expects a three-character reply; the first character is dropped and the remaining two are
     * mapped by SensorType.getSensorType. Any other length is reported as "Reply Error Parameter".
     */
    public void getSensorType() {
        String address = GNetEnums.Address.SENSOR_TYPE.getValue();
        GetEEPROMCommand cmd = new GetEEPROMCommand(address);

        cmd.addOnFailureListener((command, error) -> onDidGeneralError(COMMAND_NAME_GET_SENSOR_TYPE, error));
        cmd.addOnSuccessListener((reply) -> {
            if (cashDrawerTriggerCallbackListener != null) {
                if (reply.length() == 3) {
                    String type = reply.substring(1);
                    cashDrawerTriggerCallbackListener.onDidGetSensorType(SensorType.getSensorType(type));
                } else {
                    cashDrawerTriggerCallbackListener.onDidGeneralError(COMMAND_NAME_GET_SENSOR_TYPE, "Reply Error Parameter");
                }
            }
        });

        sendCommand(cmd);
    }

    /**
     * Reads the SENSOR value with the same per-device mapping as setSensorStatus: on DT305 any
     * value other than "00" means enabled, elsewhere only "00" does.
     */
    public void getSensorStatus() {
        String address = GNetEnums.Address.SENSOR.getValue();
        GetEEPROMCommand cmd = new GetEEPROMCommand(address);

        cmd.addOnFailureListener((command, error) -> onDidGeneralError(COMMAND_NAME_GET_SENSOR_STATUS, error));
        cmd.addOnSuccessListener((reply) -> {
            if (cashDrawerTriggerCallbackListener != null) {
                if (reply.length() == 3) {
                    if (mBleDeviceName.startsWith("DT305")) {
                        cashDrawerTriggerCallbackListener.onDidGetSensorStatus(!reply.substring(1).equals("00"));
                    } else {
                        cashDrawerTriggerCallbackListener.onDidGetSensorStatus(reply.substring(1).equals("00"));
                    }
                } else {
                    cashDrawerTriggerCallbackListener.onDidGeneralError(
                            COMMAND_NAME_GET_SENSOR_STATUS,
                            "Reply Error Parameter");
                }
            }
        });

        sendCommand(cmd);
    }

    /**
     * Converts the two stored characters through BytesASCIItoInteger and halves the result with a
     * right shift, which drops any odd half-second: a stored value of 61 gives 30. Results at or
     * below 10 are reported as 10.
     */
    public void getDT205RemindTimeout() {
        String address = GNetEnums.Address.REMIND_TIMEOUT.getValue();
        GetEEPROMCommand cmd = new GetEEPROMCommand(address);

        cmd.addOnFailureListener((command, error) -> onDidGeneralError(COMMAND_NAME_GET_REMIND_TIMEOUT, error));
        cmd.addOnSuccessListener((reply) -> {
            if (cashDrawerTriggerCallbackListener != null) {
                if (reply.length() == 3) {
                    int byteValue = ConvertTools.BytesASCIItoInteger(reply.substring(1).getBytes());
                    int second = byteValue >> 1;
                    if (second <= 10) {
                        second = 10;
                    }
                    cashDrawerTriggerCallbackListener.onDidGetRemindTimeout(String.valueOf(second));
                } else {
                    cashDrawerTriggerCallbackListener.onDidGeneralError(COMMAND_NAME_GET_REMIND_TIMEOUT, "Reply Error Parameter");
                }
            }
        });

        sendCommand(cmd);
    }

    /**
     * Keeps the half-second, so a stored value of 25 is reported as "12.5"; only results strictly
     * below 10 are raised to 10.
     */
    public void getDT305RemindTimeout() {
        String address = GNetEnums.Address.REMIND_TIMEOUT.getValue();
        GetEEPROMCommand cmd = new GetEEPROMCommand(address);

        cmd.addOnFailureListener((command, error) -> onDidGeneralError(COMMAND_NAME_GET_REMIND_TIMEOUT, error));
        cmd.addOnSuccessListener((reply) -> {
            if (cashDrawerTriggerCallbackListener != null) {
                if (reply.length() == 3) {
                    int byteValue = ConvertTools.BytesASCIItoInteger(reply.substring(1).getBytes());
                    // Stored in half-second steps
                    double second = byteValue / 2.0;
                    if (second < 10) {
                        second = 10;
                    }
                    cashDrawerTriggerCallbackListener.onDidGetRemindTimeout(String.valueOf(second));
                } else {
                    cashDrawerTriggerCallbackListener.onDidGeneralError(COMMAND_NAME_GET_REMIND_TIMEOUT, "Reply Error Parameter");
                }
            }
        });

        sendCommand(cmd);
    }

    public void getAlarmStatus() {
        String address = GNetEnums.Address.ALARM.getValue();
        GetEEPROMCommand cmd = new GetEEPROMCommand(address);

        cmd.addOnFailureListener((command, error) -> onDidGeneralError(COMMAND_NAME_GET_ALARM_STATUS, error));
        cmd.addOnSuccessListener((reply) -> {
            if (cashDrawerTriggerCallbackListener != null) {
                if (reply.length() == 3) {
                    cashDrawerTriggerCallbackListener.onDidGetAlarmStatus(!reply.substring(1).equals("00"));
                } else {
                    cashDrawerTriggerCallbackListener.onDidGeneralError(COMMAND_NAME_GET_ALARM_STATUS, "Reply Error Parameter");
                }
            }
        });

        sendCommand(cmd);
    }

    /**
     * Reads whole seconds with no halving; stored values at or below 10 are reported as 10.
     */
    public void getAlarmTimeout() {
        String address = GNetEnums.Address.ALARM_TIMEOUT.getValue();
        GetEEPROMCommand cmd = new GetEEPROMCommand(address);

        cmd.addOnFailureListener((command, error) -> onDidGeneralError(COMMAND_NAME_GET_ALARM_TIMEOUT, error));
        cmd.addOnSuccessListener((reply) -> {
            if (cashDrawerTriggerCallbackListener != null) {
                if (reply.length() == 3) {
                    int second = ConvertTools.BytesASCIItoInteger(reply.substring(1).getBytes());
                    if (second <= 10) {
                        second = 10;
                    }
                    cashDrawerTriggerCallbackListener.onDidGetAlarmTimeout(second);
                } else {
                    cashDrawerTriggerCallbackListener.onDidGeneralError(COMMAND_NAME_GET_ALARM_TIMEOUT, "Reply Error Parameter");
                }
            }
        });

        sendCommand(cmd);
    }

    public void updateSettingChanges() {
        UpdateSettingsCommand cmd = new UpdateSettingsCommand();

        cmd.addOnFailureListener((command, error) -> onDidGeneralError(COMMAND_NAME_UPDATE_SETTING_CHANGES, error));
        cmd.addOnSuccessListener((data) -> onDidGeneralSuccess(COMMAND_NAME_UPDATE_SETTING_CHANGES));

        sendCommand(cmd);
    }

    /**
     * Reads through function "2", the same function setDeviceName writes. The first reply
     * character is dropped, so a one-character reply yields an empty name and only an empty reply
     * is an error.
     */
    public void getDeviceName() {
        GetEepromByFunctionCommand cmd = new GetEepromByFunctionCommand("2");

        cmd.addOnFailureListener((command, error) -> onDidGeneralError(COMMAND_NAME_GET_DEVICE_NAME, error));
        cmd.addOnSuccessListener((reply) -> {
            if (cashDrawerTriggerCallbackListener != null) {
                if (reply.length() >= 1) {
                    cashDrawerTriggerCallbackListener.onDidGetDeviceName(reply.substring(1));
                } else {
                    cashDrawerTriggerCallbackListener.onDidGeneralError(COMMAND_NAME_GET_DEVICE_NAME, "Reply Error Parameter");
                }
            }
        });

        sendCommand(cmd);
    }

    public void setDeviceName(String deviceName) {
        // Names of up to 27 characters are sent unchanged; longer names are cut to their first 27.
        if (deviceName.length() > 27) {
            deviceName = deviceName.substring(0, 27);
        }

        SetEepromByFunctionCommand cmd = new SetEepromByFunctionCommand("2", deviceName);

        cmd.addOnFailureListener((command, error) -> onDidGeneralError(COMMAND_NAME_SET_DEVICE_NAME, error));
        cmd.addOnSuccessListener((data) -> onDidGeneralSuccess(COMMAND_NAME_SET_DEVICE_NAME));

        sendCommand(cmd);
    }

    /**
     * Every request goes through here: each command is wrapped in its own ApiCommandDeque and
     * handed to the controller, which sends its bytes through the listener set in the constructor.
     */
    private void sendCommand(GNetCommand command) {
        mSyncProtocolController.add((new ApiCommandDeque.Builder()).addCommand(command).build());
    }

    /**************************************************************************
     Function: GetIMEI

     Parameters:

     Returns:
     device id (string length is 16), or null if the permission is not granted

     Remarks:
     - Uses the Android ID as device id;
     - If it has fewer than 16 characters, adds F;
     - If it has over 16 characters, gets the first 16 characters.
     **************************************************************************/
    private String getIMEI() {
        // Normalises the id to 16 characters; a 6-character Android ID such as "3f2a9c" becomes
        // "3f2a9cFFFFFFFFFF".
        String phoneImei = null;
        if(ContextCompat.checkSelfPermission(m_oActivity, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED){
            phoneImei = Settings.Secure.getString(m_oActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
            if(phoneImei.length() < 16) {
                for (int i = phoneImei.length(); i < 16; i++) {
                    phoneImei += "F";
                }
            }else if (phoneImei.length() > 16){
                phoneImei = phoneImei.substring(0, 16);
            }
            return phoneImei;

        } else{ //Requests permission.
            // The request is asynchronous and its result goes to the host activity under request
            // code 2695. Callers that receive null return without sending, so they must be called
            // again after the user grants the permission.
            ActivityCompat.requestPermissions(
                    m_oActivity,
                    new String[] { Manifest.permission.READ_PHONE_STATE },
                    REQUEST_CODE_READ_PHONE_STATE);
        }
        return null;
    }

    /**
     * Turns a 16-character continuation code back into an id string for getClientKey: it
     * upper-cases the code, decodes it to bytes, XORs the first 8 with oIVKey and re-encodes them,
     * the same XOR step as getContinuationCode. The length is checked before decoding, and a wrong
     * length goes to the listener directly.
     */
    private String getIMEI(String continuationCode) {
        if(continuationCode.length() != 16) {
            cashDrawerTriggerCallbackListener.onDidGeneralError("GetMobileIMEI", "Wrong length of continuation code. It should be 16.");
            return null;
        }

        final byte[] oIVKey = new byte[]{0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
        byte[] oContCode = ConvertTools.HexStringToByteArray(continuationCode.toUpperCase());
        for(int ndx=0; ndx<8; ndx++) {
            oContCode[ndx] ^= oIVKey[ndx];
        }
        return ConvertTools.byteArrayToHexString(oContCode, "");
    }

    /**
     * Starts the connection and records the device name read by the DT305 branches; connection
     * progress arrives later through onConnectionStateChange.
     */
    public void connect(BluetoothDevice device) {
        m_oBleConnService.connectToBleDevice(device);
        mBleDeviceName = device.getName();
        Log.d(TAG, "connect:" + mBleDeviceName);
    }

    /**
     * Disconnects, then closes the service's connection. The controller is stopped only in the
     * DISCONNECTED branch of onConnectionStateChange, not here.
     */
    public void disconnect() {
        m_oBleConnService.disconnect();
        m_oBleConnService.close();
    }

    /**
     * The reading comes back asynchronously through onReadRemoteRssi and then onDidGetBleRssi.
     */
    public void getBleRssi() {
        if (m_oBleConnService != null) {
            m_oBleConnService.readRemoteRssi();
        }
    }

    public String getBleDeviceName() {
        return mBleDeviceName;
    }

    /**
     * Forwards only when a listener is set; otherwise the result is dropped. The success helper
     * below works the same way.
     */
    private void onDidGeneralError(String ID, String errorReason) {
        if (cashDrawerTriggerCallbackListener != null) {
            cashDrawerTriggerCallbackListener.onDidGeneralError(ID, errorReason);
        }
    }

    private void onDidGeneralSuccess(String ID) {
        if (cashDrawerTriggerCallbackListener != null) {
            cashDrawerTriggerCallbackListener.onDidGeneralSuccess(ID);
        }
    }

    /**
     * Builds the listener registered with the BLE service. It drives the controller's lifecycle
     * from connection state, retries notification setup, and splits incoming packages into command
     * replies and device events.
     */
    private BLEConnectionService.IBleEventsListener getBleEventsListener() {
        return new BLEConnectionService.IBleEventsListener() {

            // Package code that marks the device-initiated events decoded in
            // onGNetPackageReceived.
            private static final int RESPOND_CODE_EVENT = 42;

            @Override
            public void onConnectionStateChange(final Object oSender, final BLEConnectionService.GattConnectionStateEventArgs oEventArgs) {
                String stateStr = "";
                // Only CONNECTED and DISCONNECTED change the controller's state; the other cases
                // are only reported, and an unlisted state is reported as an empty string.
                switch (oEventArgs.NewState) {
                    case BluetoothGatt.STATE_DISCONNECTING:
                        stateStr = "DISCONNECTING";
                        break;

                    case BluetoothGatt.STATE_DISCONNECTED:
                        stateStr = "DISCONNECTED";
                        mSyncProtocolController.stop();
                        break;

                    case BluetoothGatt.STATE_CONNECTING:
                        stateStr = "CONNECTING";
                        break;

                    case BluetoothGatt.STATE_CONNECTED:
                        stateStr = "CONNECTED";
                        mSyncProtocolController.start();
                        break;
                }

                cashDrawerTriggerCallbackListener.onEventConnectionStateChanged(stateStr);
            }

            @Override
            public void onServicesDiscovered(final Object oSender, final BLEConnectionService.GattServicesDiscoveredEventArgs oEventArgs) {
            }

            @Override
            public void onCharacteristicChanged(final Object oSender, final BLEConnectionService.GattCharacteristicChangedEventArgs oEventArgs) {
            }

            @Override
            public void onCharacteristicWrite(final Object oSender, final BLEConnectionService.GattCharacteristicWriteEventArgs oEventArgs) {
            }

            @Override
            public void onDescriptorWrite(final Object oSender, final BLEConnectionService.GattDescriptorWriteEventArgs oEventArgs) {
                // A failed descriptor write schedules enableNotification(true) again after 1000 ms
                // through a new Handler on the calling thread's Looper; each failure schedules
                // another try, with no limit in this code.
                if (oEventArgs.Status == BluetoothGatt.GATT_SUCCESS) {
                    cashDrawerTriggerCallbackListener.onEventNotificationEnabled();
                } else {
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            m_oBleConnService.enableNotification(true);
                        }
                    }, 1000);
                }
            }

            @Override
            public void onReadRemoteRssi(final Object oSender, final BLEConnectionService.GattReadRemoteRssiEventArgs oEventArgs) {
                cashDrawerTriggerCallbackListener.onDidGetBleRssi(oEventArgs.Rssi);
            }

            @Override
            public void onBondStateChanged(Object oSender, BLEConnectionService.DeviceBondArgs oBondStateEventArgs) {
            }

            @Override
            public void onFailureOccurred(Object oSender, int nFailureCode) {
            }

            @Override
            public void onGNetPackageReceived(Object oSender, GNetPackage oPackage) {
                GLog.d(TAG, "RX", oPackage.toBytes());
                byte[] bValue = oPackage.getBytesData();

                // Non-event packages go to the controller to complete pending commands; the
                // code-42 check below runs independently of this one.
                if (!oPackage.isEvent())
                    mSyncProtocolController.parseCommand(oPackage);

                // Event layout: byte 1 holds the ASCII event code and the bytes from index 2 on
                // are the payload; byte 0 is not read. For example {x, 0x63, 0x30, 0x31} yields
                // code 'c' with payload "01" and is reported as onEventStatusChanged(true).
                if (oPackage.getCode() == RESPOND_CODE_EVENT && bValue != null && bValue.length >= 2) {
                    int cmdCodeInt = bValue[1];

                    int responsePayloadLength = bValue.length - 2;
                    byte[] responsePayload = new byte[responsePayloadLength];
                    System.arraycopy(bValue, 2, responsePayload, 0, responsePayloadLength);

                    switch (cmdCodeInt) {

                        // ASCII code 0x61 ('a') => open alert
                        case 0x61:
                            // Only the exact two-byte payload "01" (0x30, 0x31) raises the alert;
                            // any other payload is ignored, as it is for 'r' below.
                            if (responsePayload.length == 2 &&
                                    responsePayload[0] == 0x30 && responsePayload[1] == 0x31) {
                                cashDrawerTriggerCallbackListener.onEventOpenAlert();
                            }
                            break;

                        // ASCII code 0x72 ('r') => open reminding
                        case 0x72:
                            if (responsePayload.length == 2 &&
                                    responsePayload[0] == 0x30 && responsePayload[1] == 0x31) {
                                cashDrawerTriggerCallbackListener.onEventOpenReminding();
                            }
                            break;

                        // ASCII code 0x63 ('c') => status changed
                        case 0x63:
                            // Payload "00" reports isOpened false and "01" reports true; other
                            // payloads under 'c' are ignored.
                            if (responsePayload.length == 2 && responsePayload[0] == 0x30) {
                                if (responsePayload[1] == 0x30) {
                                    cashDrawerTriggerCallbackListener.onEventStatusChanged(false);
                                } else if (responsePayload[1] == 0x31) {
                                    cashDrawerTriggerCallbackListener.onEventStatusChanged(true);
                                }
                            }
                            break;
                    }
                }
            }

            @Override
            public void onGNetEvent(Object oSender, BLEConnectionService.GNetPlusEventArgs oEventArgs) {
            }
        };
    }

    public String getSdkVersion() {
        return SDK_VERSION;
    }
}
