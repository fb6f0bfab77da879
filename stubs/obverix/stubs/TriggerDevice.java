/*
 * STAND-IN, not the real device: a plain stand-in for a DT205 / DT305 cash-drawer trigger, played at
 * the far end of Robolectric's own Bluetooth LE shadows. It advertises to the app's LE scan, accepts
 * the GATT connection, reads the GNet frames the app writes on fff2 and answers on fff1 from its own
 * state: model, login state, bound key or password, EEPROM bytes, device name, trigger counter and
 * drawer. Only the AES key derivation is shared with the app (GNetPlusKey).
 */
package obverix.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import obverix.CashDrawerTriggerLibrary.GNetPlusKey;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.UUID;

public class TriggerDevice {
    private static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    private static final UUID NOTIFY = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    private static final UUID WRITE = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final byte STX = 0x02, CR = 0x0D;
    private static final HexFormat HEX = HexFormat.of().withUpperCase();
    private static final SecureRandom RANDOM = new SecureRandom();

    // EEPROM addresses, as the app's GNetEnums.Address numbers them.
    private static final int SENSOR_TYPE = 0, SENSOR = 1, REMIND_TIMEOUT = 2, ALARM = 3, ALARM_TIMEOUT = 4;

    private final BluetoothDevice m_device;
    private final String m_model;
    private final int m_rssi;
    private final boolean m_dt305;
    private final Handler m_handler = new Handler(Looper.getMainLooper());

    // Device state
    private final int[] m_eeprom;
    private String m_deviceName;
    private final String m_firmware = "V1.06";
    private byte[] m_boundKey;          // DT205: the client key bound by Binding; all 0xFF by default
    private String m_password;          // DT305: null until SetPassword
    private byte[] m_pollingKey;        // AES key of the random key last handed out by polling
    private boolean m_loggedIn;
    private int m_counter;
    private boolean m_drawerOpen;
    private byte[] m_otaRound1;         // the random value sent in the first OTA round
    private byte[] m_otaKey;            // the key chosen in the second OTA round
    private boolean m_silent;
    private volatile String m_lastFrame;

    // Link state
    private BluetoothGatt m_gatt;
    private BluetoothGattCallback m_app;
    private BluetoothGattCharacteristic m_notifyChar;
    private boolean m_notifying;
    private final ByteArrayOutputStream m_frame = new ByteArrayOutputStream();
    private boolean m_inFrame;

    private final Runnable m_remind = () -> {
        if (m_drawerOpen) {
            sendEvent('r', true);
        }
    };

    /**
     * @param name the advertised name; it starts with the model, "DT205" or "DT305"
     */
    public TriggerDevice(String name, String address, int rssi) {
        m_model = name.substring(0, 5);
        m_dt305 = m_model.equals("DT305");
        m_deviceName = name;
        m_rssi = rssi;
        m_boundKey = defaultKey();
        // sensor type A, sensor on (DT205 stores the inverse), remind 30 s, alarm off, alarm 30 s
        m_eeprom = new int[]{0x00, m_dt305 ? 0x01 : 0x00, 60, 0x00, 30};
        m_device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(m_device).setName(name);
        shadowOf(m_device).setGattConnectionInterceptor(this::accept);
    }

    public String getName() {
        return m_deviceName;
    }

    /** Answers every LE scan that is running now, as a device in range does. */
    public void advertise() {
        for (BluetoothAdapter.LeScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks()) {
            callback.onLeScan(m_device, m_rssi, new byte[0]);
        }
    }

    /** While silent the device reads frames but answers none. */
    public void setSilent(boolean silent) {
        m_silent = silent;
    }

    /** The last frame read from the app, without STX and CR. */
    public String getLastFrame() {
        return m_lastFrame;
    }

    /** The app's GATT client of the last link opened to this device. */
    public BluetoothGatt getGatt() {
        return m_gatt;
    }

    /** The key this device chose in the last OTA exchange, as hex. */
    public String getOtaKey() {
        return m_otaKey == null ? null : HEX.formatHex(m_otaKey);
    }

    /** The drawer pulled open by hand: status changed, an open alert when the alarm is on, and a reminder. */
    public void openByHand() {
        if (!m_drawerOpen) {
            openDrawer();
            if (sensorOn() && m_eeprom[ALARM] != 0) {
                sendEvent('a', true);
            }
        }
    }

    public void closeByHand() {
        if (m_drawerOpen) {
            m_drawerOpen = false;
            m_handler.removeCallbacks(m_remind);
            if (sensorOn()) {
                sendEvent('c', false);
            }
        }
    }

    private void openDrawer() {
        m_drawerOpen = true;
        if (sensorOn()) {
            sendEvent('c', true);
            // the remind timeout is stored in half seconds
            m_handler.postDelayed(m_remind, m_eeprom[REMIND_TIMEOUT] * 500L);
        }
    }

    private boolean sensorOn() {
        return m_dt305 ? m_eeprom[SENSOR] != 0 : m_eeprom[SENSOR] == 0;
    }

    /** No key bound (DT205) or no password set (DT305) yet. */
    private boolean onDefaultKey() {
        return m_dt305 ? m_password == null : Arrays.equals(m_boundKey, defaultKey());
    }

    private static byte[] defaultKey() {
        byte[] key = new byte[16];
        Arrays.fill(key, (byte) 0xFF);
        return key;
    }

    //region ... GATT link

    /** Called by Robolectric when the app opens a GATT connection to this device. */
    private void accept(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        m_gatt = gatt;
        m_app = shadowGatt.getGattCallback();
        m_notifying = false;
        m_inFrame = false;

        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        m_notifyChar = new BluetoothGattCharacteristic(NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        m_notifyChar.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(m_notifyChar);
        service.addCharacteristic(new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadowGatt.addDiscoverableService(service);
        shadowGatt.allowCharacteristicNotification(m_notifyChar);
        shadowGatt.setRssi(m_rssi);
        // The device sits between Robolectric's GATT and the app's callback, so it sees each write.
        shadowGatt.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                m_app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                m_app.onServicesDiscovered(g, status);
            }

            @Override
            public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
                m_app.onMtuChanged(g, mtu, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                m_notifying = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                m_app.onDescriptorWrite(g, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
                receive(characteristic.getValue());
                m_app.onCharacteristicWrite(g, characteristic, status);
            }

            @Override
            public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
                m_app.onReadRemoteRssi(g, rssi, status);
            }
        });
        m_handler.post(() -> shadowGatt.notifyConnection(m_device.getAddress()));
    }

    /** Takes frames from STX to CR out of the written bytes; anything else is line noise. */
    private synchronized void receive(byte[] bytes) {
        for (byte b : bytes) {
            if (b == STX) {
                m_frame.reset();
                m_inFrame = true;
            } else if (m_inFrame && b == CR) {
                m_inFrame = false;
                String frame = m_frame.toString(StandardCharsets.ISO_8859_1);
                m_lastFrame = frame;
                m_handler.post(() -> answer(frame));
            } else if (m_inFrame) {
                m_frame.write(b);
            }
        }
    }

    private void send(String frame) {
        if (m_gatt == null || !m_notifying) {
            return;
        }
        byte[] body = frame.getBytes(StandardCharsets.ISO_8859_1);
        byte[] bytes = new byte[body.length + 2];
        bytes[0] = STX;
        System.arraycopy(body, 0, bytes, 1, body.length);
        bytes[bytes.length - 1] = CR;
        m_notifyChar.setValue(bytes);
        m_app.onCharacteristicChanged(m_gatt, m_notifyChar);
    }

    private void ack(String data) {
        send("A" + data);
    }

    private void nak(String code) {
        send("N" + code);
    }

    private void sendEvent(char event, boolean on) {
        send("*" + event + (on ? "01" : "00"));
    }

    //endregion

    //region ... Commands

    private void answer(String frame) {
        if (m_silent || frame.isEmpty()) {
            return;
        }
        char code = frame.charAt(0);
        String data = frame.substring(1);
        try {
            switch (code) {
                case 'D':
                    polling();
                    break;
                case 'F':
                    ack(m_model + " " + m_firmware);
                    break;
                case 'L':
                    login(data);
                    break;
                case 'O':
                    m_loggedIn = false;
                    ack("");
                    break;
                case 'P':
                    setPassword(data);
                    break;
                case 'J':
                    status(data);
                    break;
                case 'B':
                    ack(String.format("%02X", m_eeprom[eepromAddress(data)]));
                    break;
                case 'C':
                    setEeprom(frame);
                    break;
                case 'Q':
                    deviceName(data);
                    break;
                case 'K':
                    control(data);
                    break;
                case 'R':
                    if (writable()) {
                        ack("");
                    }
                    break;
                default:
                    nak("03");   // ILLEGAL_COMMAND
            }
        } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
            nak("04");           // ILLEGAL_DATA
        }
    }

    private void polling() {
        byte[] random = new byte[8];
        RANDOM.nextBytes(random);
        String randomKey = HEX.formatHex(random);
        m_pollingKey = new GNetPlusKey(randomKey.getBytes(StandardCharsets.US_ASCII)).getAESKey();
        char state = m_loggedIn ? '1' : onDefaultKey() ? '2' : '0';
        ack(m_model + "," + state + "," + randomKey);
    }

    private void login(String data) {
        boolean match;
        if (m_dt305) {
            match = m_password != null && m_password.equals(data);
        } else {
            match = m_pollingKey != null && Arrays.equals(aes(false, HEX.parseHex(data), m_pollingKey), m_boundKey);
        }
        if (match) {
            m_loggedIn = true;
            ack("");
        } else {
            nak("02");           // PASSWORD_ERROR
        }
    }

    /** Binding, unbinding and the DT305 password: allowed while logged in or still on the default key. */
    private void setPassword(String data) {
        if (!m_loggedIn && !onDefaultKey()) {
            nak("00");           // ACCESS_LEVEL_ERROR
        } else if (m_dt305) {
            m_password = data;
            ack("");
        } else if (m_pollingKey == null) {
            nak("02");
        } else {
            // the app sends the client key decrypted under the polling key
            m_boundKey = aes(true, HEX.parseHex(data), m_pollingKey);
            ack("");
        }
    }

    private void status(String data) {
        if (data.equals("c")) {
            ack("c" + (!sensorOn() ? '2' : m_drawerOpen ? '1' : '0'));
        } else if (data.equals("a")) {
            ack(String.format("%04X", m_counter));
        } else {
            nak("04");
        }
    }

    private int eepromAddress(String hex) {
        int address = Integer.parseInt(hex, 16);
        if (address >= m_eeprom.length) {
            throw new IndexOutOfBoundsException();
        }
        return address;
    }

    /** C addr,value + two checksum characters: the low byte of the sum of code and data, in hex. */
    private void setEeprom(String frame) {
        String body = frame.substring(0, frame.length() - 2);
        int sum = 0;
        for (char c : body.toCharArray()) {
            sum += c;
        }
        if ((sum & 0xFF) != Integer.parseInt(frame.substring(frame.length() - 2), 16)) {
            nak("07");           // CHECK_SUM_ERROR
            return;
        }
        String[] parts = body.substring(1).split(",");
        int address = eepromAddress(parts[0]);
        int value = Integer.parseInt(parts[1], 16);
        if (writable()) {
            m_eeprom[address] = value & 0xFF;
            ack("");
        }
    }

    private void deviceName(String data) {
        if (!data.startsWith("2")) {
            nak("05");           // REGISTER_NUMBER_IS_OUT_OF_RANGE
        } else if (data.length() == 1) {
            ack(m_deviceName);
        } else if (writable()) {
            m_deviceName = data.substring(1);
            ack("");
        }
    }

    private void control(String data) {
        if (!writable()) {
            return;
        }
        if (data.equals("c")) {
            m_counter++;
            ack("");
            if (!m_drawerOpen) {
                openDrawer();
            }
        } else if (data.equals("r")) {
            m_counter = 0;
            ack("");
        } else if (data.startsWith("i") && data.length() == 17) {
            // first OTA round: a random value under the key made from the app's 16 characters
            byte[] clientKey = new GNetPlusKey(data.substring(1).getBytes(StandardCharsets.US_ASCII)).getAESKey();
            m_otaRound1 = new byte[16];
            RANDOM.nextBytes(m_otaRound1);
            ack(HEX.formatHex(aes(true, m_otaRound1, clientKey)));
        } else if (data.startsWith("p") && m_otaRound1 != null) {
            // second OTA round: the app's key comes back decrypted under the first value
            byte[] appKey = aes(true, HEX.parseHex(data.substring(1)), m_otaRound1);
            m_otaKey = new byte[16];
            RANDOM.nextBytes(m_otaKey);
            ack(HEX.formatHex(aes(true, m_otaKey, appKey)));
        } else {
            nak("04");
        }
    }

    /** Commands that change the device need a login; otherwise NAK 00. */
    private boolean writable() {
        if (!m_loggedIn) {
            nak("00");           // ACCESS_LEVEL_ERROR
        }
        return m_loggedIn;
    }

    private static byte[] aes(boolean encrypt, byte[] data, byte[] key) {
        try {
            byte[] out = encrypt ? GNetPlusKey.Encrypt(data, key) : GNetPlusKey.Decrypt(data, key);
            if (out == null) {
                throw new IllegalArgumentException("AES");
            }
            return out;
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    //endregion
}
