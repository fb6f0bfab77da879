/*
 * Runs as a bound Android service that scans for Bluetooth LE devices, connects to one over GATT,
 * writes bytes to it and turns its notifications into parsed packages and events for a single
 * listener. GATT and scan callbacks arrive on other threads, so each result is wrapped in a
 * GattCallback runnable and posted to m_Handler, whose run method calls the listener and drives
 * link setup: connected, then service discovery, then an MTU request, then enabling notifications.
 * Outgoing data is cut to the granted MTU, and every chunk after the first is sent from the
 * write-completion callback of the one before. Incoming notification bytes feed a GNetPackage
 * parser whose packages, checksum failures and events are posted the same way. Scan results fill a
 * list adapter, optionally filtered by an exact device name, and failures reach the listener as
 * ERROR_CODE integers.
 */
package obverix.CashDrawerTriggerLibrary;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * The service object holds all link state: one GATT client, one listener, one list adapter and one
 * parser, and connectToBleDevice closes any previous client, so it serves one device link at a
 * time.
 */
@SuppressLint("NewApi")
@SuppressWarnings("unused")
public class BLEConnectionService extends Service {

    /**
     * Codes 16 to 21 come from enableNotification, 1 to 3 from sendDataToDevice and 33 from the
     * parser's checksum check; OK is never posted, since handleErrorCode skips it. getErrorContent
     * turns each code into text.
     */
    public static class ERROR_CODE {
        public static final int ENABLE_NOTIFICATION_FAILED_GATT_IS_NULL = 16;
        public static final int ENABLE_NOTIFICATION_FAILED_GATT_GET_SERVICE = 17;
        public static final int ENABLE_NOTIFICATION_FAILED_GATT_GET_CHARACTERISTIC = 18;
        public static final int ENABLE_NOTIFICATION_FAILED_GATT_GET_DESCRIPTOR = 19;
        public static final int ENABLE_NOTIFICATION_FAILED_GATT_WRITE_DESCRIPTOR = 20;
        public static final int ENABLE_NOTIFICATION_FAILED_GATT_SET_CHARACTERISTIC_NOTIFICATION = 21;
        public static final int SEND_MESSAGE_FAILED_GATT_GET_SERVICE = 1;
        public static final int SEND_MESSAGE_FAILED_GATT_GET_CHARACTERISTIC = 2;
        public static final int SEND_MESSAGE_FAILED_GATT_WRITE_CHARACTERISTIC = 3;
        public static final int GNETPLUS_PACKAGE_INVALID_CHECKSUM = 33;
        public static final int OK = 0x00;
    }

    private static final String TAG = "BLEConnectionService";

    /**
     * Taken from the system BluetoothManager in onCreate; the scan and permission methods use it
     * without a null check, so they need onCreate to have run.
     */
    private BluetoothAdapter m_btAdapter = null;
    /**
     * The GATT client of the current link: null before the first connect and after close(). The
     * public link methods do nothing while it is null, and GattCallback.run then drops every event
     * except failure codes.
     */
    private BluetoothGatt m_btGatt = null;

    /**
     * Created in onCreate with no explicit looper, so it uses the looper of the thread that
     * created the service; every listener call and every timed scan stop runs on that thread in
     * posting order.
     */
    private Handler m_Handler;

    /**
     * The bytes one write carries: 20 on a new link, or the granted MTU less 3 once a larger MTU
     * is granted.
     */
    private int m_iWritePayloadSize = 20;

    /**
     * Static, so it is shared by every instance of the service; null until the first service
     * discovery finishes, then replaced after each later one.
     */
    private static List<BluetoothGattService> m_btServiceList;

    /**
     * Service that carries the link; fff1 below is the characteristic the device notifies on, fff2
     * the one written to, and 2902 the standard Client Characteristic Configuration descriptor
     * that switches notifications on or off.
     */
    private final UUID UUID_COMMUNICATE_SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    private final UUID UUID_COMMUNICATE_RECIEVE_CHARACTERISTIC = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    private final UUID UUID_COMMUNICATE_SEND_CHARACTERISTIC = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    private final UUID UUID_CLIENT_CONFIG_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Returned by onBind, so a client bound in the same process can call getService and use this
     * object's public methods directly.
     */
    public class BleBinder extends Binder {
        public BLEConnectionService getService() {
            return BLEConnectionService.this;
        }
    }

    public BleBinder m_BleBinder = new BleBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return m_BleBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    /**
     * Pairs with registerReceiver in onCreate.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(searchDevices);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The handler must exist before any scan or GATT callback can post to it. The filter name
     * starts null so scans accept every device, and the receiver listens for device-found and
     * bond-state broadcasts until onDestroy.
     */
    @Override
    public void onCreate() {
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        m_Handler = new Handler();
        m_btAdapter = bluetoothManager.getAdapter();
        setDefaultLeDeviceAdapter();
        m_szFilterDeviceName = null;
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        registerReceiver(searchDevices, filter);
        super.onCreate();
    }

    /**
     * Returns the static list stored after the latest service discovery, or null before any
     * discovery.
     */
    public List<BluetoothGattService> getGattServiceList() {
        return m_btServiceList;
    }

    /**
     * Walks service fff0, characteristic fff1 and descriptor 2902 in order, and the first missing
     * link sets its code: a device without service fff0, for example, yields 17, which is returned
     * and posted to onFailureOccurred. setCharacteristicNotification only turns on local delivery;
     * the descriptor write tells the device, and its outcome arrives later through
     * onDescriptorWrite. The ENABLE codes are used when enable is false too.
     */
    public int enableNotification(boolean enable) {
        int errorCode = ERROR_CODE.OK;
        if (m_btGatt != null) {
            BluetoothGattService service = m_btGatt.getService(UUID_COMMUNICATE_SERVICE);
            if (service != null) {
                BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID_COMMUNICATE_RECIEVE_CHARACTERISTIC);
                if (characteristic != null) {
                    BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID_CLIENT_CONFIG_DESCRIPTOR);
                    if (descriptor != null) {
                        if (m_btGatt.setCharacteristicNotification(characteristic, enable)) {
                            if (enable) {
                                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            } else {
                                descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                            }
                            // writeDescriptor only starts the request; false means it could not be
                            // started, not that the device refused.
                            if (!m_btGatt.writeDescriptor(descriptor)) {
                                errorCode = ERROR_CODE.ENABLE_NOTIFICATION_FAILED_GATT_WRITE_DESCRIPTOR;
                            }
                        } else {
                            errorCode = ERROR_CODE.ENABLE_NOTIFICATION_FAILED_GATT_SET_CHARACTERISTIC_NOTIFICATION;
                        }
                    } else {
                        errorCode = ERROR_CODE.ENABLE_NOTIFICATION_FAILED_GATT_GET_DESCRIPTOR;
                    }
                } else {
                    errorCode = ERROR_CODE.ENABLE_NOTIFICATION_FAILED_GATT_GET_CHARACTERISTIC;
                }
            } else {
                errorCode = ERROR_CODE.ENABLE_NOTIFICATION_FAILED_GATT_GET_SERVICE;
            }
        } else {
            errorCode = ERROR_CODE.ENABLE_NOTIFICATION_FAILED_GATT_IS_NULL;
        }
        handleErrorCode(errorCode);
        return errorCode;
    }

    /**
     * The code reaches the listener asynchronously through m_Handler, not before this method
     * returns.
     */
    private void handleErrorCode(int errorCode) {
        if (errorCode != ERROR_CODE.OK) {
            m_Handler.post(new GattCallback<>(errorCode));
        }
    }

    /**
     * Only one listener is kept; setting another replaces it, and null silences delivery. The
     * check happens when each posted event runs, so events already queued go to whichever listener
     * is set at that moment.
     */
    public void setBleEventsListener(IBleEventsListener oBleEventsListener) {
        m_oBleEventsListener = oBleEventsListener;
    }

    /**
     * Keeps m_btGatt, so reconnect can reuse the same client; the disconnection is reported
     * through onConnectionStateChange.
     */
    public void disconnect() {
        if (m_btGatt != null)
            m_btGatt.disconnect();
    }

    public void reconnect() {
        if (m_btGatt != null)
            m_btGatt.connect();
    }

    /**
     * The bond with the device is removed before the client is released; once m_btGatt is null,
     * queued events other than failure codes are dropped and a new link must go through
     * connectToBleDevice.
     */
    public void close() {
        if (m_btGatt != null) {
            removeBond(m_btGatt.getDevice());
            m_btGatt.close();
            m_btGatt = null;
        }
    }

    /**
     * Stops any scan first. autoConnect true makes the stack connect as soon as the device becomes
     * available, so the result may arrive much later through onConnectionStateChange. A null
     * device is ignored and leaves the current link untouched.
     */
    public void connectToBleDevice(BluetoothDevice oBluetoothDevice) {
        if (oBluetoothDevice != null) {
            scanLeDevice(false);
            // The previous m_btGatt is closed first, so it stops auto-connecting and frees its
            // client.
            if (m_btGatt != null)
                m_btGatt.close();
            m_btGatt = oBluetoothDevice.connectGatt(this, true, mGattCallback);
        }
    }

    /**
     * These callbacks run on a Bluetooth stack thread, not the handler's. Most only wrap their
     * arguments and post them; the write continuation, the MTU step and feeding the parser run
     * here directly.
     */
    private BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            GattReadRemoteRssiEventArgs oGattReadRemoteRssiEventArgs = new GattReadRemoteRssiEventArgs(gatt, rssi, status);
            m_Handler.post(new GattCallback<>(oGattReadRemoteRssiEventArgs));
            super.onReadRemoteRssi(gatt, rssi, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // getValue returns everything set by sendDataToDevice, while one write carries only
            // the first m_iWritePayloadSize bytes. For 50 bytes at 20 per write: this call sees 50
            // and sends the last 30, the next sees 30 and sends 10, the next sees 10 and stops, so
            // the listener gets three write events for one send.
            byte[] datas = characteristic.getValue();
            Log.d(TAG, "onCharacteristicWrite: " + ConvertTools.byteArrayToHexString(datas, " "));
            // Send whatever lies beyond the bytes one write carries as a further write.
            if (datas.length > m_iWritePayloadSize) {
                int iLengthLeft = datas.length - m_iWritePayloadSize;
                byte[] leftDatas = new byte[iLengthLeft];
                System.arraycopy(datas, m_iWritePayloadSize, leftDatas, 0, iLengthLeft);
                sendDataToDevice(leftDatas);
            }
            GattCharacteristicWriteEventArgs oGattCharacteristicWriteEventArgs = new GattCharacteristicWriteEventArgs(gatt, characteristic, status);
            m_Handler.post(new GattCallback<>(oGattCharacteristicWriteEventArgs));
            super.onCharacteristicWrite(gatt, characteristic, status);
        }


        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Each link starts at the default MTU.
            m_iWritePayloadSize = 20;
            // After the listener hears of a connection, GattCallback.run starts service discovery,
            // the first step of link setup.
            GattConnectionStateEventArgs oGattConnectionStateEventArgs = new GattConnectionStateEventArgs(gatt, status, newState);
            m_Handler.post(new GattCallback<>(oGattConnectionStateEventArgs));
            super.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // GattCallback.run answers this with the MTU request, whose result lands in
            // onMtuChanged.
            GattServicesDiscoveredEventArgs oGattServicesDiscoveredEventArgs = new GattServicesDiscoveredEventArgs(gatt, status);
            m_Handler.post(new GattCallback<>(oGattServicesDiscoveredEventArgs));
            super.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            // A granted MTU of 517 gives 514 bytes per write and 185 gives 182; the 3 subtracted
            // is the ATT header. On failure the size stays at the 20 set on connection.
            Log.d(TAG, "onMtuChanged: Gatt: " + gatt + " MTU: " + mtu + " Status: " + (status == BluetoothGatt.GATT_SUCCESS));
            if (status == BluetoothGatt.GATT_SUCCESS)
                m_iWritePayloadSize = mtu - 3;
            // Notifications are enabled whether or not the MTU exchange succeeded; this runs on
            // the stack thread, but any failure code still goes out through m_Handler.
            enableNotification(true);
            super.onMtuChanged(gatt, mtu, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            // Every notification's bytes are appended to the parser and also posted raw, so the
            // listener sees both the raw chunks and any packages the parser reports.
            byte[] datas = characteristic.getValue();
            m_oGNetPackage.appendData(datas);
            GattCharacteristicChangedEventArgs oGattCharacteristicChangedEventArgs = new GattCharacteristicChangedEventArgs(gatt, characteristic);
            m_Handler.post(new GattCallback<>(oGattCharacteristicChangedEventArgs));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Reports the outcome of the descriptor write that enableNotification starts; a status
            // other than success means the device did not accept the notification setting.
            GattDescriptorWriteEventArgs oGattDescriptorWriteEventArgs = new GattDescriptorWriteEventArgs(gatt, descriptor, status);
            m_Handler.post(new GattCallback<>(oGattDescriptorWriteEventArgs));
            super.onDescriptorWrite(gatt, descriptor, status);
        }
    };


    /**
     * Base of the GATT event payloads; Gatt is the client the stack reported on. These are inner
     * classes, so each instance also holds the service.
     */
    public class GattEventArgs {
        public final BluetoothGatt Gatt;

        GattEventArgs(BluetoothGatt gatt) {
            Gatt = gatt;
        }
    }


    public class GattConnectionStateEventArgs extends GattEventArgs {
        /**
         * Status is the GATT result of the change and NewState a BluetoothProfile state such as
         * STATE_CONNECTED, which GattCallback.run checks.
         */
        public final int Status;
        public final int NewState;

        GattConnectionStateEventArgs(BluetoothGatt gatt, int status, int newState) {
            super(gatt);
            this.Status = status;
            this.NewState = newState;
        }
    }


    public class GattServicesDiscoveredEventArgs extends GattEventArgs {

        public final int Status;

        GattServicesDiscoveredEventArgs(BluetoothGatt gatt, int status) {
            super(gatt);
            this.Status = status;
        }

    }

    /**
     * bDatas is read from the characteristic when the event is built on the stack thread, not when
     * the listener runs.
     */
    public class GattCharacteristicChangedEventArgs extends GattEventArgs {

        public final BluetoothGattCharacteristic Characteristic;
        public final byte[] bDatas;

        GattCharacteristicChangedEventArgs(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super(gatt);
            Characteristic = characteristic;
            bDatas = characteristic.getValue();
        }
    }

    /**
     * One of these is posted for each chunk written, so a long send produces several.
     */
    public class GattCharacteristicWriteEventArgs extends GattEventArgs {

        public final BluetoothGattCharacteristic Characteristic;
        public final int Status;

        GattCharacteristicWriteEventArgs(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super(gatt);
            Characteristic = characteristic;
            Status = status;
        }
    }


    /**
     * Rssi is the signal strength in dBm read after readRemoteRssi; Status tells whether the read
     * succeeded.
     */
    public class GattReadRemoteRssiEventArgs extends GattEventArgs {

        public final int Rssi;
        public final int Status;

        GattReadRemoteRssiEventArgs(BluetoothGatt gatt, int rssi, int status) {
            super(gatt);
            this.Rssi = rssi;
            this.Status = status;
        }
    }

    public class GattDescriptorWriteEventArgs extends GattEventArgs {
        public final BluetoothGattDescriptor Descriptor;
        public final int Status;

        GattDescriptorWriteEventArgs(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super(gatt);
            Descriptor = descriptor;
            Status = status;
        }
    }

    /**
     * EventID is copied from the package's getEventID when the parser's listener builds the event.
     */
    public class GNetPlusEventArgs {

        public final GNetPackage GNetPackage;
        public final int EventID;

        GNetPlusEventArgs(GNetPackage gnetPackage, int eventID) {
            EventID = eventID;
            GNetPackage = gnetPackage;
        }
    }

    /**
     * Carries a device and its bond state before and after a change, for onBondStateChanged.
     */
    public class DeviceBondArgs {
        public final BluetoothDevice Device;
        public final int BondState;
        public final int previousBondState;

        DeviceBondArgs(BluetoothDevice device, int bondState, int previousBondState) {
            Device = device;
            BondState = bondState;
            this.previousBondState = previousBondState;
        }
    }

    /**
     * Every method is called from GattCallback.run on the handler's thread, and sender is that
     * runnable, not the service.
     */
    public interface IBleEventsListener {

        void onReadRemoteRssi(Object sender, GattReadRemoteRssiEventArgs oGattReadRemoteRssiEventArgs);

        void onServicesDiscovered(Object sender, GattServicesDiscoveredEventArgs oGattServicesDiscoveredEventArgs);

        void onCharacteristicChanged(Object sender, GattCharacteristicChangedEventArgs oGattCharacteristicChangedEventArgs);

        void onDescriptorWrite(Object sender, GattDescriptorWriteEventArgs oGattDescriptorWriteEventArgs);

        /**
         * Raised for a GNetPlus package whose isEvent is true, even when its checksum failed, and
         * for any package that is neither GNetPlus nor GNet.
         */
        void onGNetEvent(Object sender, GNetPlusEventArgs oEventArgs);

        void onConnectionStateChange(Object sender, GattConnectionStateEventArgs oGattConnectionStateEventArgs);

        /**
         * Only for GNet or GNetPlus packages that passed the checksum; those that failed arrive as
         * code 33 through onFailureOccurred.
         */
        void onGNetPackageReceived(Object sender, GNetPackage oGNetPackage);

        void onCharacteristicWrite(Object sender, GattCharacteristicWriteEventArgs oGattCharacteristicWriteEventArgs);

        void onBondStateChanged(Object sender, DeviceBondArgs oBondDeviceEventArgs);

        /**
         * errorCode is one of ERROR_CODE's non-zero values; getErrorContent gives its text.
         */
        void onFailureOccurred(Object sender, int errorCode);
    }

    /**
     * T only types the constructor; run picks the listener method by the payload's runtime class,
     * with Integer meaning a failure code, and a payload of any other class is dropped. Besides
     * delivery, it advances link setup after the listener has run.
     */
    private class GattCallback<T> implements Runnable {
        T EventArgs;

        GattCallback(T EventArgs) {
            this.EventArgs = EventArgs;
        }

        @Override
        public void run() {
            // Events are dropped when no listener is set or after close() has cleared m_btGatt.
            // This includes packages that were already queued, but not failures: code 16 reports
            // that there is no GATT.
            if (m_oBleEventsListener != null && (m_btGatt != null || EventArgs instanceof Integer)) {
                if (EventArgs instanceof GattConnectionStateEventArgs) {
                    m_oBleEventsListener.onConnectionStateChange(this, (GattConnectionStateEventArgs) EventArgs);
                    if (((GattConnectionStateEventArgs) EventArgs).NewState == BluetoothProfile.STATE_CONNECTED) {
                        // Discovery is started on the current m_btGatt; its result returns through
                        // onServicesDiscovered.
                        m_btGatt.discoverServices();
                    }
                } else if (EventArgs instanceof GattServicesDiscoveredEventArgs) {
                    m_oBleEventsListener.onServicesDiscovered(this, (GattServicesDiscoveredEventArgs) EventArgs);
                    // 517 is the largest ATT MTU. false means the request could not be started, so
                    // notifications are enabled here at once; otherwise onMtuChanged enables them
                    // when the exchange ends.
                    if (!m_btGatt.requestMtu(517)) {
                        enableNotification(true);
                    }
                    // Stored after the listener's onServicesDiscovered, so getGattServiceList
                    // called inside that method still returns the previous list, or null on the
                    // first discovery.
                    m_btServiceList = m_btGatt.getServices();
                } else if (EventArgs instanceof GattCharacteristicChangedEventArgs) {
                    m_oBleEventsListener.onCharacteristicChanged(this, (GattCharacteristicChangedEventArgs) EventArgs);
                } else if (EventArgs instanceof GattDescriptorWriteEventArgs) {
                    m_oBleEventsListener.onDescriptorWrite(this, (GattDescriptorWriteEventArgs) EventArgs);
                } else if (EventArgs instanceof Integer) {
                    m_oBleEventsListener.onFailureOccurred(this, (Integer) EventArgs);
                } else if (EventArgs instanceof GNetPackage) {
                    m_oBleEventsListener.onGNetPackageReceived(this, (GNetPackage) EventArgs);
                } else if (EventArgs instanceof GNetPlusEventArgs) {
                    m_oBleEventsListener.onGNetEvent(this, (GNetPlusEventArgs) EventArgs);
                } else if (EventArgs instanceof GattCharacteristicWriteEventArgs) {
                    m_oBleEventsListener.onCharacteristicWrite(this, (GattCharacteristicWriteEventArgs) EventArgs);
                } else if (EventArgs instanceof GattReadRemoteRssiEventArgs) {
                    m_oBleEventsListener.onReadRemoteRssi(this, (GattReadRemoteRssiEventArgs) EventArgs);
                } else if (EventArgs instanceof DeviceBondArgs) {
                    m_oBleEventsListener.onBondStateChanged(this, (DeviceBondArgs) EventArgs);
                }
            }
        }
    }

    /**
     * Nothing happens, not even a stop, when checkBlePermission fails, and that check may itself
     * open a settings screen. Results arrive through m_LeScanCallback.
     */
    public void scanLeDevice(boolean enable) {
        if (checkBlePermission()) {
            if (enable) {
                m_btAdapter.startLeScan(m_LeScanCallback);
            } else {
                m_btAdapter.stopLeScan(m_LeScanCallback);
            }
        }
    }

    /**
     * Each call schedules its own stop. Called with 10000 and again 5000 ms later, the first stop
     * still fires at 10000 ms and ends the scan. The stop runs without the permission check.
     */
    public void scanLeDevice(int iScanTimePeriod) {
        if (checkBlePermission()) {
            m_btAdapter.startLeScan(m_LeScanCallback);
            //Stops scanning after the given period in ms.
            m_Handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    m_btAdapter.stopLeScan(m_LeScanCallback);
                }
            }, iScanTimePeriod);
        }
    }


    /**
     * Short-circuits left to right. Below Build.VERSION_CODES.M only Bluetooth must be on; from M
     * on, GPS location must be on and coarse location granted. With Bluetooth on and GPS off, for
     * example, location settings open, false is returned and the permission is never checked. The
     * permission is only checked, never requested.
     */
    public boolean checkBlePermission() {
        return IsBluetoothEnabled() && (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || (IsLocationEnabled() && IsLocationPermitted()));
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a Service context. The method
     * returns false at once without waiting for the user's answer, so the caller has to try again
     * later.
     */
    private boolean IsBluetoothEnabled() {
        boolean isReady = true;
        if (!m_btAdapter.isEnabled()) {
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            isReady = false;
        }
        return isReady;
    }

    /**
     * Only the GPS provider counts, so network location alone is treated as off and the settings
     * screen opens.
     */
    private boolean IsLocationEnabled() {
        boolean isReady = true;
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            isReady = false;
        }
        return isReady;
    }

    /**
     * Only coarse location is checked.
     */
    private boolean IsLocationPermitted() {
        return ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Nothing is sent and no error is reported when there is no connection or datas is null. Other
     * failures are posted as codes 1 to 3. Payloads longer than one write carries (20 bytes until
     * a larger MTU is granted) continue from onCharacteristicWrite.
     */
    public void sendDataToDevice(byte[] datas) {
        int errorCode = ERROR_CODE.OK;
        if (m_btGatt != null && datas != null) {
            BluetoothGattService communicateService = m_btGatt.getService(UUID_COMMUNICATE_SERVICE);
            if (communicateService != null) {
                BluetoothGattCharacteristic sendChar = communicateService.getCharacteristic(UUID_COMMUNICATE_SEND_CHARACTERISTIC);
                if (sendChar != null) {
                    // The whole payload is stored even when it is longer than one write carries;
                    // onCharacteristicWrite reads it back to find the remainder.
                    sendChar.setValue(datas);
                    // Write without response; completion is still reported through
                    // onCharacteristicWrite, which drives the continuation.
                    sendChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                    if (!m_btGatt.writeCharacteristic(sendChar)) {
                        errorCode = ERROR_CODE.SEND_MESSAGE_FAILED_GATT_WRITE_CHARACTERISTIC;
                    }
                } else {
                    errorCode = ERROR_CODE.SEND_MESSAGE_FAILED_GATT_GET_CHARACTERISTIC;
                }
            } else {
                errorCode = ERROR_CODE.SEND_MESSAGE_FAILED_GATT_GET_SERVICE;
            }
            handleErrorCode(errorCode);
        }

    }

    /**
     * Scan results arrive on a stack thread and are posted so the adapter's lists and
     * notifyDataSetChanged change only on the handler's thread.
     */
    private BluetoothAdapter.LeScanCallback m_LeScanCallback =
            new BluetoothAdapter.LeScanCallback() {

                @Override
                public void onLeScan(final BluetoothDevice bluetoothDevice, final int rssi, byte[] scanRecord) {

                    m_Handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // With a filter set, only an exact, case-sensitive name match is
                            // listed and nameless devices are skipped; the filter is read per
                            // result, so changing it affects later results but leaves listed
                            // devices in place.
                            if (m_szFilterDeviceName != null) {
                                String devName = bluetoothDevice.getName();
                                if (devName != null) {
                                    if (devName.equals(m_szFilterDeviceName)) {
                                        m_LeDeviceAdapter.addDevice(bluetoothDevice, rssi);
                                        m_LeDeviceAdapter.notifyDataSetChanged();
                                    }
                                }
                            } else {
                                m_LeDeviceAdapter.addDevice(bluetoothDevice, rssi);
                                m_LeDeviceAdapter.notifyDataSetChanged();
                            }
                        }
                    });

                }
            };

    /**
     * The value comes back through onReadRemoteRssi and reaches the listener as a
     * GattReadRemoteRssiEventArgs; with no client there is no read and no event.
     */
    public void readRemoteRssi() {
        if (m_btGatt != null) {
            m_btGatt.readRemoteRssi();
        }
    }

    /**
     * Public and read at each scan result; null accepts every device.
     */
    public String m_szFilterDeviceName;


    /**
     * Builds the adapter used until setLeDeviceAdapter replaces it, with rows from listitem_device
     * showing name, address and RSSI. The view holder is kept as the row's tag so recycled rows
     * skip findViewById.
     */
    private void setDefaultLeDeviceAdapter() {
        LayoutInflater oLayoutInflater = LayoutInflater.from(BLEConnectionService.this);
        m_LeDeviceAdapter = new BaseLeDeviceAdapter(oLayoutInflater) {
            @Override
            public View getView(int i, View view, ViewGroup viewGroup) {
                DeviceViewHolder deviceViewHolder;
                // General ListView optimization code.
                if (view == null) {
                    view = mInflator.inflate(R.layout.listitem_device, null);
                    deviceViewHolder = new DeviceViewHolder();
                    deviceViewHolder.deviceAddress = view.findViewById(R.id.device_address);
                    deviceViewHolder.deviceName = view.findViewById(R.id.device_name);
                    deviceViewHolder.deviceRssi = view.findViewById(R.id.device_rssi);
                    view.setTag(deviceViewHolder);
                } else {
                    deviceViewHolder = (DeviceViewHolder) view.getTag();
                }
                BluetoothDevice device = mLeDevices.get(i);
                int rssi = mLeDeviceRssi.get(i);
                final String deviceName = device.getName();
                // A null name and an empty name both show as Unknown Device.
                if (deviceName != null && deviceName.length() > 0)
                    deviceViewHolder.deviceName.setText("Device: " + deviceName);
                else
                    deviceViewHolder.deviceName.setText("Device: Unknown Device");
                // The device is kept on the holder, so code handling a row can read it from the
                // view's tag.
                deviceViewHolder.bluetoothDevice = device;
                deviceViewHolder.deviceAddress.setText("MAC Address: " + device.getAddress());
                deviceViewHolder.deviceRssi.setText("RSSI: " + rssi);
                return view;
            }
        };
    }

    /**
     * null is ignored, so m_LeDeviceAdapter stays non-null after onCreate. Devices in the old
     * adapter are not carried over.
     */
    public void setLeDeviceAdapter(BaseLeDeviceAdapter adapter) {
        if (adapter != null) {
            m_LeDeviceAdapter = adapter;
        }
    }

    public class DeviceViewHolder {
        TextView deviceName;
        TextView deviceAddress;
        TextView deviceRssi;
        BluetoothDevice bluetoothDevice;
    }

    /**
     * mLeDevices and mLeDeviceRssi are parallel lists: index i of one belongs to index i of the
     * other, and addDevice and clear keep them aligned. Subclasses supply only getView. The lists
     * are not synchronized; the service changes them on the handler's thread.
     */
    public abstract static class BaseLeDeviceAdapter extends BaseAdapter {

        public ArrayList<BluetoothDevice> mLeDevices;
        public ArrayList<Integer> mLeDeviceRssi;
        public LayoutInflater mInflator;

        public BaseLeDeviceAdapter(LayoutInflater oLayoutInflater) {
            mLeDevices = new ArrayList<>();
            mLeDeviceRssi = new ArrayList<>();
            this.mInflator = oLayoutInflater;
        }

        /**
         * contains and indexOf use BluetoothDevice.equals, which compares addresses, so a repeat
         * sighting updates the RSSI in place: a device seen at -70 and then -60 stays one row
         * showing -60.
         */
        public void addDevice(BluetoothDevice device, int rssi) {
            if (!mLeDevices.contains(device)) {
                mLeDevices.add(device);
                mLeDeviceRssi.add(rssi);
            } else {
                int index = mLeDevices.indexOf(device);
                mLeDeviceRssi.set(index, rssi);
            }

        }

        public BluetoothDevice getDevice(int position) {
            return mLeDevices.get(position);
        }

        /**
         * The caller must call notifyDataSetChanged afterwards for a list view to redraw.
         */
        public void clear() {
            mLeDevices.clear();
            mLeDeviceRssi.clear();
        }

        @Override
        public int getCount() {
            return mLeDevices.size();
        }

        @Override
        public Object getItem(int i) {
            return mLeDevices.get(i);
        }

        /**
         * The id is the position, so ids change when rows are cleared and refilled.
         */
        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public abstract View getView(int position, View convertView, ViewGroup parent);
    }

    /**
     * Static, needing only a Context. A null or empty name list returns every bonded device;
     * otherwise only devices whose name is in the list by exact match.
     */
    public static List<BluetoothDevice> getBondedDevices(Context context, List<String> deviceNames) {
        List<BluetoothDevice> devices = new ArrayList<BluetoothDevice>();
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter btAdapter = bluetoothManager.getAdapter();
        Set<BluetoothDevice> pairedDevices = btAdapter.getBondedDevices();
        if (!pairedDevices.isEmpty()) {
            for (BluetoothDevice device : pairedDevices) {
                if (deviceNames != null && deviceNames.size() >= 1) {
                    if (deviceNames.contains(device.getName()))
                        devices.add(device);
                } else {
                    devices.add(device);
                }
            }
        }
        return devices;
    }

    /**
     * Invoked through reflection; any failure is only logged, and no code reaches the listener.
     */
    private void createBond(BluetoothDevice btDevice) {
        try {
            Method m = btDevice.getClass().getMethod("createBond", (Class[]) null);
            m.invoke(btDevice, (Object[]) null);
        } catch (Exception ex) {
            Log.d(TAG, ex.getMessage());
        }
    }

    /**
     * Called from close(); as with createBond, failures are only logged.
     */
    private void removeBond(BluetoothDevice btDevice) {
        try {
            Method m = btDevice.getClass().getMethod("removeBond", (Class[]) null);
            m.invoke(btDevice, (Object[]) null);
        } catch (Exception ex) {
            Log.d(TAG, ex.getMessage());
        }
    }

    /**
     * Read by GattCallback.run each time an event runs; set through setBleEventsListener.
     */
    private IBleEventsListener m_oBleEventsListener = null;

    /**
     * Parser fed by every notification from onCharacteristicChanged; each package handed to this
     * listener is sorted and posted to m_Handler, so listener calls stay on the handler's thread.
     */
    private GNetPackage m_oGNetPackage = new GNetPackage(0x106, new GNetPackage.IOnPackageListener() {
        @Override
        public void onPackage(GNetPackage oGNetPackage) {
            // Starts true, so a package that is neither GNetPlus nor GNet is still reported as an
            // event.
            boolean isEvent = true;
            if (oGNetPackage.isGNetPlusPackage()) {
                if (!oGNetPackage.isCheckError()) {
                    m_Handler.post(new GattCallback<>(oGNetPackage));
                } else {
                    m_Handler.post(new GattCallback<>(ERROR_CODE.GNETPLUS_PACKAGE_INVALID_CHECKSUM));
                }
                // Taken even after a checksum failure, so a damaged event package raises both code
                // 33 and onGNetEvent.
                isEvent = oGNetPackage.isEvent();
            } else if (oGNetPackage.isGNetPackage()) {
                if (!oGNetPackage.isCheckError()) {
                    m_Handler.post(new GattCallback<>(oGNetPackage));
                } else {
                    m_Handler.post(new GattCallback<>(ERROR_CODE.GNETPLUS_PACKAGE_INVALID_CHECKSUM));
                }
                isEvent = false;
            }
            if (isEvent) {
                m_Handler.post(new GattCallback<>(new GNetPlusEventArgs(oGNetPackage, oGNetPackage.getEventID())));
            }
        }
    });

    /**
     * position indexes the adapter's current list; an out-of-range position throws
     * IndexOutOfBoundsException from ArrayList.
     */
    public BluetoothDevice getDeviceFromLeDeviceList(int position) {
        return m_LeDeviceAdapter.getDevice(position);
    }

    public BaseLeDeviceAdapter getLeDeviceAdapter() {
        return m_LeDeviceAdapter;
    }

    private BaseLeDeviceAdapter m_LeDeviceAdapter = null;

    /**
     * Registered in onCreate for device-found and bond-state broadcasts and unregistered in
     * onDestroy.
     */
    private BroadcastReceiver searchDevices = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Bundle b = intent.getExtras();
            Object[] lstName = b.keySet().toArray();
        }
    };

    /**
     * A code outside ERROR_CODE maps to a fixed message instead of throwing; OK maps to "OK".
     */
    public String getErrorContent(int errorCode) {
        String errorContent = "";
        switch (errorCode) {
            case ERROR_CODE.OK:
                errorContent = "OK";
                break;
            case ERROR_CODE.ENABLE_NOTIFICATION_FAILED_GATT_IS_NULL:
                errorContent = "Enable notification failed because gatt is null.";
                break;
            case ERROR_CODE.ENABLE_NOTIFICATION_FAILED_GATT_GET_SERVICE:
                errorContent = "Enable notification failed at gatt.getService.";
                break;
            case ERROR_CODE.ENABLE_NOTIFICATION_FAILED_GATT_GET_CHARACTERISTIC:
                errorContent = "Enable notification failed at gatt.getCharacteristic.";
                break;
            case ERROR_CODE.ENABLE_NOTIFICATION_FAILED_GATT_GET_DESCRIPTOR:
                errorContent = "Enable notification failed at gatt.getDescriptor.";
                break;
            case ERROR_CODE.ENABLE_NOTIFICATION_FAILED_GATT_WRITE_DESCRIPTOR:
                errorContent = "Enable notification failed at gatt.writeDescriptor.";
                break;
            case ERROR_CODE.ENABLE_NOTIFICATION_FAILED_GATT_SET_CHARACTERISTIC_NOTIFICATION:
                errorContent = "Enable notification failed at gatt.setCharacteristicNotification.";
                break;
            case ERROR_CODE.GNETPLUS_PACKAGE_INVALID_CHECKSUM:
                errorContent = "Received data is wrong since invalid checksum ";
                break;
            case ERROR_CODE.SEND_MESSAGE_FAILED_GATT_WRITE_CHARACTERISTIC:
                errorContent = "Send message failed at gatt.writeCharacteristic.";
                break;
            case ERROR_CODE.SEND_MESSAGE_FAILED_GATT_GET_CHARACTERISTIC:
                errorContent = "Send message failed at gatt.getCharacteristic.";
                break;
            case ERROR_CODE.SEND_MESSAGE_FAILED_GATT_GET_SERVICE:
                errorContent = "Send message failed at gatt.getService.";
                break;
            default:
                errorContent = "Wrong error code is assigned. Error code is not existed.";
        }
        return errorContent;
    }
}
