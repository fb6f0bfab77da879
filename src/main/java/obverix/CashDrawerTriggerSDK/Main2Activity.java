/*
 * An Android screen that drives a BLE cash-drawer trigger. It binds to BLEConnectionService to
 * scan and list nearby devices. When a device is picked, it builds a CashDrawerTrigger for it and
 * swaps the device list for a tabbed pager of command pages. Button handlers read input from the
 * pager fragments and call the trigger. The trigger's results arrive through a callback listener,
 * which wraps each result in a Message for m_handler; the handler formats it and prepends it to a
 * result log. A device name that starts with "DT305" picks one variant of the pages and commands;
 * any other name picks the DT205 path. Every command handler relies on m_CashDrawerTrigger and
 * bleDeviceName, which are set only when a device row is clicked.
 */
package obverix.CashDrawerTriggerSDK;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;

import obverix.CashDrawerTriggerLibrary.BLEConnectionService;
import obverix.CashDrawerTriggerLibrary.CashDrawerStatus;
import obverix.CashDrawerTriggerLibrary.CashDrawerTrigger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Hosts the pager fragments and implements their listener interfaces, so each fragment can reach
 * this activity as its listener.
 */
public class Main2Activity extends FragmentActivity
        implements LoginAFragment.onLoginAFragmentListener,
                   LoginBFragment.onLoginBFragmentListener,
                   ControlFragment.onControlFragmentListener,
                   SetSettingFragment.onSetSettingFragmentListener,
                   GetSettingFragment.onGetSettingFragmentListener {

    private final String TAG = "Main2Activity";

    //region ... Page
    private List<Fragment> m_listFragment;
    /**
     * Kept parallel to m_listFragment, so the title at index i labels the fragment at index i;
     * dt305ViewSetting and dt205ViewSetting always change both lists together.
     */
    private List<String> m_listTitle;

    /**
     * These references outlive removal from m_listFragment, so Login B can be reinserted later and
     * its text fields can still be read.
     */
    private LoginAFragment LOGIN_A_FRAGMENT;
    private LoginBFragment LOGIN_B_FRAGMENT;
    private ControlFragment CONTROL_FRAGMENT;
    private GetSettingFragment GET_SETTING_FRAGMENT;
    private SetSettingFragment SET_SETTING_FRAGMENT;

    /**
     * The indices match the order in which onCreate adds the pages. While Login B is removed, the
     * later pages sit one index lower in the list, so only PAGE_LOGIN_A_FRAGMENT and
     * PAGE_LOGIN_B_FRAGMENT are used as positions.
     */
    private final int PAGE_LOGIN_A_FRAGMENT = 0;
    private final int PAGE_LOGIN_B_FRAGMENT = 1;
    private final int PAGE_CONTROL_FRAGMENT = 2;
    private final int PAGE_GET_SETTING_FRAGMENT = 3;
    private final int PAGE_SET_SETTING_FRAGMENT = 4;

    private MyFragmentPagerAdapter myFragmentPagerAdapter;
    //endregion

    //region ... BLE

    private boolean m_bIsConnecting = false;
    /**
     * Null until onServiceConnected runs and again after onServiceDisconnected; onDestroy checks
     * it before calling close.
     */
    private BLEConnectionService m_BleConn;
    private ServiceConnection m_oServiceConn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is the service's own BleBinder, so the live service object can be taken
            // from it directly.
            m_BleConn = ((BLEConnectionService.BleBinder)service).getService();
            // The service keeps the row adapter built by initialConnectAdapter; the list view then
            // shows the adapter the service returns, so scan results fill the list.
            m_BleConn.setLeDeviceAdapter(m_ConnectAdapter);
            lvDevices.setAdapter(m_BleConn.getLeDeviceAdapter());
            Log.d(TAG, "on Service Connected");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Dropping the reference makes onDestroy skip close once the service connection is
            // lost.
            m_BleConn = null;
            Log.d(TAG, "on Service Disconnected");
        }
    };

    //endregion

    //region ... GUI

    private LinearLayout llConnect;
    private Button btnScan;
    private ListView lvDevices;
    /**
     * Built in onCreate by initialConnectAdapter and handed to the service in onServiceConnected.
     */
    private BLEConnectionService.BaseLeDeviceAdapter m_ConnectAdapter;

    private LinearLayout llFunction;
    private ViewPager vpViewPager;
    private PagerTabStrip ptsPagerTabStrip;
    private TextView tvConnectionState;
    private TextView tvExecutedResult;

    /**
     * Replaced by a new instance on each device-row click; the button handlers and the back-key
     * dialog use whichever instance is current.
     */
    private CashDrawerTrigger m_CashDrawerTrigger;
    /**
     * Read from the trigger right after connect; each startsWith("DT305") check chooses between
     * the two device variants from this value.
     */
    private String bleDeviceName;

    //endregion

    //region ... Request Permission
    private final int MY_PERMISSIONS_REQUEST_FINE_LOCATION = 99;
    private final int MY_PERMISSIONS_REQUEST_READ_PHONE_STATE = 98;
    //endregion


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A window feature has to be requested before setContentView installs the content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main2);

        // finish() only schedules the activity to close, so the rest of onCreate still runs after
        // the message box is created.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            new MessageBox(this, "System Information", "BLE is not supported on this device.", false);
            finish();
        }

        Intent intent = new Intent(this, BLEConnectionService.class);
        // BIND_AUTO_CREATE starts the service if it is not already running. The connection is
        // reported later through m_oServiceConn, not during this call.
        bindService(intent, m_oServiceConn, Context.BIND_AUTO_CREATE);

        llConnect = findViewById(R.id.llConnect);

        btnScan = findViewById(R.id.btnScan);
        btnScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The permission request does not block, so the scan starts at once without
                // waiting for the user's answer.
                requestNeededPermissions();
                m_BleConn.scanLeDevice(5000);
            }
        });

        lvDevices = findViewById(R.id.lvDevices);
        lvDevices.setOnItemClickListener(m_lvOnItemClick);

        llFunction = findViewById(R.id.llFunction);

        vpViewPager = findViewById(R.id.vpViewPager);
        ptsPagerTabStrip = findViewById(R.id.ptsPagerTabStrip);
        tvConnectionState = findViewById(R.id.tvConnectionState);
        tvExecutedResult = findViewById(R.id.tvExecutedResult);

        // The screen opens on the device list; the function panel is INVISIBLE, so it still keeps
        // its layout space.
        llConnect.setVisibility(View.VISIBLE);
        llFunction.setVisibility(View.INVISIBLE);

        requestNeededPermissions();

        // Builds m_ConnectAdapter before the service connection callback hands it to the service.
        initialConnectAdapter();

        // Pages are added in the order Login A, Login B, Control, Get Setting, Set Setting, which
        // gives indices 0 to 4 and matches the PAGE_ constants.
        m_listFragment = new ArrayList<>();
        m_listTitle = new ArrayList<>();

        LOGIN_A_FRAGMENT = new LoginAFragment();
        m_listTitle.add("Login A");
        m_listFragment.add(LOGIN_A_FRAGMENT);

        LOGIN_B_FRAGMENT = new LoginBFragment();
        m_listTitle.add("Login B");
        m_listFragment.add(LOGIN_B_FRAGMENT);

        CONTROL_FRAGMENT = new ControlFragment();
        m_listTitle.add("Control");
        m_listFragment.add(CONTROL_FRAGMENT);

        GET_SETTING_FRAGMENT = new GetSettingFragment();
        m_listTitle.add("Get Setting");
        m_listFragment.add(GET_SETTING_FRAGMENT);

        SET_SETTING_FRAGMENT = new SetSettingFragment();
        m_listTitle.add("Set Setting");
        m_listFragment.add(SET_SETTING_FRAGMENT);

        myFragmentPagerAdapter = new MyFragmentPagerAdapter(getSupportFragmentManager(), m_listFragment, m_listTitle);
        vpViewPager.setAdapter(myFragmentPagerAdapter);
        // A limit of 5 keeps every page attached, so the fragments' views stay alive while another
        // tab is shown and the handlers can read their text fields at any time.
        vpViewPager.setOffscreenPageLimit(5);
        vpViewPager.setCurrentItem(PAGE_LOGIN_A_FRAGMENT);
    }

    @Override
    protected void onDestroy() {
        // Unbinds first, then closes the BLE link through the reference, if the service had
        // connected.
        unbindService(m_oServiceConn);

        if (m_BleConn != null) {
            m_BleConn.close();
            m_bIsConnecting = false;
        }

        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back never closes the screen directly: super is not called and false is returned, so
        // only the dialog's YES button acts.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // While a device is selected, YES disconnects it and returns to the device list;
            // otherwise YES finishes the activity.
            if (m_bIsConnecting) {
                new MessageBox(this, "System Information", "Disconnect with the current device ?", false, "YES", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        m_CashDrawerTrigger.disconnect();
                        llConnect.setVisibility(View.VISIBLE);
                        // GONE removes the function panel from layout, while the list panel is
                        // shown again; m_bIsConnecting then routes the next Back to the exit
                        // dialog.
                        llFunction.setVisibility(View.GONE);
                        m_bIsConnecting = false;
                    }
                }, "NO", null);
            } else {
                new MessageBox(this, "System Information", "Do you want to exit this app ?", false, "YES", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                }, "NO", null);
            }
            return false;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Subclasses the service's base adapter to draw each scanned device. The base class supplies
     * mInflator and the parallel lists mLeDevices and mLeDeviceRssi, where index i of each
     * describes the same device.
     */
    private void initialConnectAdapter() {
        LayoutInflater oLayoutInflater = LayoutInflater.from(this);

        m_ConnectAdapter = new BLEConnectionService.BaseLeDeviceAdapter(oLayoutInflater) {
            @Override
            public View getView(int i, View view, ViewGroup viewGroup) {
                ConnectViewHolder connectViewHolder;

                // A recycled row already carries its holder as its tag, so its child views are
                // looked up only when a row is first inflated.
                if (view == null) {
                    view = mInflator.inflate(R.layout.listitem_device, null);
                    connectViewHolder = new ConnectViewHolder();
                    connectViewHolder.tvConnectDeviceName = view.findViewById(R.id.device_name);
                    connectViewHolder.tvConnectDeviceRssi = view.findViewById(R.id.device_rssi);
                    connectViewHolder.tvConnectDeviceAddress = view.findViewById(R.id.device_address);
                    view.setTag(connectViewHolder);
                } else {
                    connectViewHolder = (ConnectViewHolder) view.getTag();
                }

                BluetoothDevice device = mLeDevices.get(i);
                // Reads the RSSI at the same index as the device, which relies on the two lists
                // staying the same length and order.
                int rssi = mLeDeviceRssi.get(i);
                final String deviceName = device.getName();

                // A null or empty Bluetooth name is shown as "Unknown Device", while the address
                // row still identifies the device.
                if (deviceName != null && deviceName.length() > 0)
                    connectViewHolder.tvConnectDeviceName.setText(deviceName);
                else
                    connectViewHolder.tvConnectDeviceName.setText("Unknown Device");

                // The holder keeps the device for the row, but the click handler looks the device
                // up again by position from the service.
                connectViewHolder.btDevice = device;
                connectViewHolder.tvConnectDeviceAddress.setText(device.getAddress());
                connectViewHolder.tvConnectDeviceRssi.setText("RSSI: " + rssi);

                return view;
            }
        };
    }

    /**
     * Caches one row's views so getView can refill a recycled row without calling findViewById
     * again.
     */
    private class ConnectViewHolder {
        TextView tvConnectDeviceName;
        TextView tvConnectDeviceAddress;
        TextView tvConnectDeviceRssi;
        BluetoothDevice btDevice;
    }

    //region ... Button OnItemClick

    AdapterView.OnItemClickListener m_lvOnItemClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The clicked position indexes the service's device list, the same list the adapter
            // drew the row from.
            BluetoothDevice device = m_BleConn.getDeviceFromLeDeviceList(position);

            // Order matters: connect, then register the listener, then read the name that drives
            // the variant choice below.
            m_CashDrawerTrigger = new CashDrawerTrigger(Main2Activity.this, m_BleConn);
            m_CashDrawerTrigger.connect(device);
            m_CashDrawerTrigger.setCashDrawerTriggerCallbackListener(mCashDrawerTriggerCallbackListener);
            bleDeviceName = m_CashDrawerTrigger.getBleDeviceName();

            m_bIsConnecting = true;

            llConnect.setVisibility(View.GONE);
            llFunction.setVisibility(View.VISIBLE);

            // Only names that begin with "DT305" take the DT305 layout; every other name,
            // including other prefixes, gets the DT205 layout.
            if (bleDeviceName.startsWith("DT305")) {
                dt305ViewSetting();
            } else {
                dt205ViewSetting();
            }
        }
    };

    /**
     * On API 23 and above, each missing permission gets its own request with its own code. The
     * result of shouldShowRequestPermissionRationale is not used, so no rationale is shown. Below
     * API 23 nothing is requested.
     */
    private void requestNeededPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if (ContextCompat.checkSelfPermission(Main2Activity.this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.shouldShowRequestPermissionRationale(Main2Activity.this,
                        Manifest.permission.READ_PHONE_STATE);

                ActivityCompat.requestPermissions(Main2Activity.this,
                        new String[]{Manifest.permission.READ_PHONE_STATE},
                        MY_PERMISSIONS_REQUEST_READ_PHONE_STATE);
            }
            if (ContextCompat.checkSelfPermission(Main2Activity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.shouldShowRequestPermissionRationale(Main2Activity.this,
                        Manifest.permission.ACCESS_FINE_LOCATION);

                ActivityCompat.requestPermissions(Main2Activity.this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        MY_PERMISSIONS_REQUEST_FINE_LOCATION);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Both known request codes take the result and do nothing more. Any other code goes to the
        // superclass, which passes it on to fragments.
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_FINE_LOCATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                }
            }
            // The break keeps the fine-location case from falling through into the phone-state
            // case.
            break;
            case MY_PERMISSIONS_REQUEST_READ_PHONE_STATE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                }
            break;

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    /**
     * Removes the Login B page and switches every fragment to its DT305 setting. The size check
     * makes the removal happen once; the fragment is removed by reference and its title by index
     * 1. For example, the titles ["Login A","Login B","Control","Get Setting","Set Setting"]
     * become ["Login A","Control","Get Setting","Set Setting"] before the adapter is refreshed.
     */
    private void dt305ViewSetting() {

        if (m_listFragment.size() == 5) {
            m_listFragment.remove(LOGIN_B_FRAGMENT);
            m_listTitle.remove(PAGE_LOGIN_B_FRAGMENT);
            myFragmentPagerAdapter.updateList(m_listFragment, m_listTitle);
        }

        // LOGIN_B_FRAGMENT gets no DT305 call here, since it has just been taken out of the pager.
        if (LOGIN_A_FRAGMENT != null) {
            LOGIN_A_FRAGMENT.dt305Setting();
        }

        if (CONTROL_FRAGMENT != null) {
            CONTROL_FRAGMENT.dt305Setting();
        }

        if (SET_SETTING_FRAGMENT != null) {
            SET_SETTING_FRAGMENT.dt305Setting();
        }

        if (GET_SETTING_FRAGMENT != null) {
            GET_SETTING_FRAGMENT.dt305Setting();
        }
    }

    /**
     * Undoes dt305ViewSetting. When fewer than 5 pages are present, Login B and its title go back
     * in at index 1, which restores the order from onCreate; with all 5 present the lists stay
     * unchanged, so repeated calls never add a second copy.
     */
    private void dt205ViewSetting() {
        if (m_listFragment.size() < 5) {
            m_listFragment.add(PAGE_LOGIN_B_FRAGMENT, LOGIN_B_FRAGMENT);
            m_listTitle.add(PAGE_LOGIN_B_FRAGMENT, "Login B");
            myFragmentPagerAdapter.updateList(m_listFragment, m_listTitle);
        }

        if (LOGIN_A_FRAGMENT != null) {
            LOGIN_A_FRAGMENT.dt205Setting();
        }

        if (CONTROL_FRAGMENT != null) {
            CONTROL_FRAGMENT.dt205Setting();
        }

        if (SET_SETTING_FRAGMENT != null) {
            SET_SETTING_FRAGMENT.dt205Setting();
        }

        if (GET_SETTING_FRAGMENT != null) {
            GET_SETTING_FRAGMENT.dt205Setting();
        }
    }



    //endregion

    //region ... Button OnClick

    public void onPollingClick(View v) {
        // Each command handler only sends the request; results come back later through
        // mCashDrawerTriggerCallbackListener and appear in the result log, not as return values.
        m_CashDrawerTrigger.polling();
    }

    public void onGetFWVersionClick(View v) {
        m_CashDrawerTrigger.getFirmwareVersion();
    }

    public void onLoginClick(View v) {
        // The PIN is read from the Login A page at the moment of the click.
        String pin = LOGIN_A_FRAGMENT.getPinFromTextView_A();

        m_CashDrawerTrigger.login(pin);
    }

    public void onLogoutClick(View v) {
        m_CashDrawerTrigger.logout();
    }

    public void onBindingClick(View v) {

        // The same Login A text field serves as the password for DT305 devices and as the binding
        // PIN for any other device.
        if (bleDeviceName.startsWith("DT305")) {
            String dt305Password = LOGIN_A_FRAGMENT.getPinFromTextView_A();
            m_CashDrawerTrigger.setDT305Password(dt305Password);
        } else {
            String pin = LOGIN_A_FRAGMENT.getPinFromTextView_A();
            m_CashDrawerTrigger.binding(pin);
        }


    }

    public void onCreateCCClick(View v) {
        // Unlike most commands, the continuation code is returned directly and shown on the Login
        // A page, with no callback involved.
        String continuationCode = m_CashDrawerTrigger.getContinuationCode();

        LOGIN_A_FRAGMENT.showContinuationCode(continuationCode);
    }

    public void onUnbindingAClick(View v) {

        m_CashDrawerTrigger.unbinding();
    }

    public void onLoginByCCClick(View v) {

        // Login by continuation code reads both the code and the PIN from the Login B page, which
        // dt205ViewSetting keeps in the pager.
        String continuationCode = LOGIN_B_FRAGMENT.getContinuationCodeFromTextView();
        String pin = LOGIN_B_FRAGMENT.getPinFromTextView_B();

        m_CashDrawerTrigger.login(pin, continuationCode);
    }

    public void onUnbindingBClick(View v) {
        m_CashDrawerTrigger.unbinding();
    }

    public void onOpenClick(View v) {
        m_CashDrawerTrigger.triggerToOpenDrawer();
    }

    public void onOTARandomClick(View v) {
        m_CashDrawerTrigger.getOTAKey();
    }

    public void onGetDrawerStatusClick(View v) {
        m_CashDrawerTrigger.getCashDrawerStatus();
    }

    public void onGetCounterClick(View v) {
        m_CashDrawerTrigger.getTriggerCounter();
    }

    public void onResetCounterClick(View v) {
        m_CashDrawerTrigger.resetTriggerCounter();
    }

    public void onSetTypeAClick(View v) {
        m_CashDrawerTrigger.setSensorType(CashDrawerTrigger.SensorType.SensorType_A);
    }

    public void onSetTypeBClick(View v) {
        m_CashDrawerTrigger.setSensorType(CashDrawerTrigger.SensorType.SensorType_B);
    }

    public void onSetSensorEnabledClick(View v) {
        m_CashDrawerTrigger.setSensorStatus(true);
    }

    public void onSetSensorDisabledClick(View v) {
        m_CashDrawerTrigger.setSensorStatus(false);
    }

    public void onUpdateSettingClick(View v) {
        m_CashDrawerTrigger.updateSettingChanges();
    }

    public void onSetDeviceNameClick(View v) {
        String deviceName = SET_SETTING_FRAGMENT.getDeviceNameFromTextView();

        m_CashDrawerTrigger.setDeviceName(deviceName);
    }

    public void onSetRemindTimeoutClick(View v) {

        // The raw text is kept so it can be quoted in the error message if parsing fails.
        String remindTimeout = SET_SETTING_FRAGMENT.getRemindTimeoutFromTextView();
        try {
            // For example, "2.5" becomes 2.5 on a DT305 device, but throws on the integer path
            // below and is reported as "Invalid Second: 2.5".
            if (bleDeviceName.startsWith("DT305")) {
                double dt305RemindTimeout = Double.parseDouble(remindTimeout);
                m_CashDrawerTrigger.setDT305RemindTimeout(dt305RemindTimeout);
            } else {
                // DT205 takes an integer, so Integer.parseInt rejects text such as "2.5" with
                // NumberFormatException. DT305 above accepts "2.5" through Double.parseDouble.
                int dt205RemindTimeout = Integer.parseInt(remindTimeout);
                m_CashDrawerTrigger.setDT205RemindTimeout(dt205RemindTimeout);
            }
        } catch (NumberFormatException e) {
            // Text that is not a number is reported like an out-of-range value.
            mCashDrawerTriggerCallbackListener.onDidGeneralError("SetRemindTimeout", "Invalid Second: " + remindTimeout);
        }
    }

    public void onSetAlarmStateEnabledClick(View v) {
        m_CashDrawerTrigger.setAlarmStatus(true);
    }

    public void onSetAlarmStateDisabledClick(View v) {
        m_CashDrawerTrigger.setAlarmStatus(false);
    }

    public void onSetAlarmTimeoutClick(View v) {
        // Integer.parseInt throws NumberFormatException on non-numeric text such as "2.5", which
        // is reported like an out-of-range value.
        String alarmTimeoutText = SET_SETTING_FRAGMENT.getAlarmTimeoutFromTextView();
        try {
            int alarmTimeout = Integer.parseInt(alarmTimeoutText);

            m_CashDrawerTrigger.setAlarmTimeout(alarmTimeout);
        } catch (NumberFormatException e) {
            // Calls the listener directly, so the parse error reaches the log through m_handler
            // the same way as device errors.
            mCashDrawerTriggerCallbackListener.onDidGeneralError("SetAlarmTimeout", "Invalid Second: " + alarmTimeoutText);
        }
    }

    public void onGetSensorTypeClick(View v) {
        m_CashDrawerTrigger.getSensorType();
    }

    public void onGetSensorStatusClick(View v) {
        m_CashDrawerTrigger.getSensorStatus();
    }

    public void onGetAlarmStatusClick(View v) {
        m_CashDrawerTrigger.getAlarmStatus();
    }

    public void onGetAlarmTimeoutClick(View v) {
        m_CashDrawerTrigger.getAlarmTimeout();
    }

    public void onGetDeviceNameClick(View v) {
        m_CashDrawerTrigger.getDeviceName();
    }

    public void onGetRemindTimeoutClick(View v) {

        // Chooses the device-specific getter by the same name prefix used when the value is set.
        if (bleDeviceName.startsWith("DT305")) {
            m_CashDrawerTrigger.getDT305RemindTimeout();
        } else {
            m_CashDrawerTrigger.getDT205RemindTimeout();
        }
    }



    //endregion

    //region ... Callback Event

    private CashDrawerTrigger.CashDrawerTriggerCallbackListener mCashDrawerTriggerCallbackListener = new CashDrawerTrigger.CashDrawerTriggerCallbackListener() {
        @Override
        public void onDidPolling(String sDeviceName, String sLoginState) {
            Message msg = new Message();
            msg.what = CMD_POLLING;
            // Two-element arrays keep related values together; the handler formats only arrays of
            // exactly length 2.
            msg.obj = new String[]{sDeviceName, sLoginState};
            m_handler.sendMessage(msg);
        }

        @Override
        public void onDidGetOTAKey(String sOTAKey) {
            Message msg = new Message();
            msg.what = CMD_SendOTARandom;
            msg.obj = sOTAKey;
            m_handler.sendMessage(msg);
        }

        @Override
        public void onDidGetFirmwareVersion(String sHardwareInfo, String sFirmwareInfo) {
            Message msg = new Message();
            msg.what = CMD_FW_INFO;
            msg.obj = new String[]{sHardwareInfo, sFirmwareInfo};
            m_handler.sendMessage(msg);
        }

        @Override
        public void onDidGetCashDrawerStatus(CashDrawerStatus status) {
            Message msg = new Message();
            msg.what = CMD_GET_CASH_DRAWER_STATUS;
            // Sends the enum constant's name as a String, which is the type the handler checks for
            // in CMD_GET_CASH_DRAWER_STATUS.
            msg.obj = status.name();
            m_handler.sendMessage(msg);
        }

        @Override
        public void onDidGetTriggerCounter(int iTriggerCount) {
            Message msg = new Message();
            msg.what = CMD_GET_USAGE_COUNTER;
            // The int is autoboxed to Integer, which matches the instanceof Integer check in the
            // handler.
            msg.obj = iTriggerCount;
            m_handler.sendMessage(msg);
        }

        @Override
        public void onDidGetSensorType(CashDrawerTrigger.SensorType sensorType) {
            Message msg = new Message();
            msg.what = CMD_GET_SENSOR_TYPE;
            msg.obj = sensorType;
            m_handler.sendMessage(msg);
        }

        @Override
        public void onDidGetSensorStatus(boolean bSensorStatus) {
            Message msg = new Message();
            msg.what = CMD_GET_SENSOR_ENABLE;
            // The boolean is boxed to Boolean, which the handler tests before unboxing it to pick
            // a sentence.
            msg.obj = bSensorStatus;
            m_handler.sendMessage(msg);
        }

        @Override
        public void onDidGetAlarmStatus(boolean bAlarmStatus) {
            Message msg = new Message();
            msg.what = CMD_GET_ALARM_ENABLE;
            msg.obj = bAlarmStatus;
            m_handler.sendMessage(msg);
        }

        @Override
        public void onDidGetDeviceName(String sDeviceName) {
            Message msg = new Message();
            msg.what = CMD_GET_DEVICE_NAME;
            msg.obj = sDeviceName;
            m_handler.sendMessage(msg);
        }

        @Override
        public void onDidGetRemindTimeout(String sRemindTimeout) {
            Message msg = new Message();
            msg.what = CMD_GET_REMIND_TIMEOUT;
            msg.obj = sRemindTimeout;
            m_handler.sendMessage(msg);
        }

        @Override
        public void onDidGetAlarmTimeout(int iAlarmTimeout) {
            Message msg = new Message();
            msg.what = CMD_GET_ALARM_TIMEOUT;
            msg.obj = iAlarmTimeout;
            m_handler.sendMessage(msg);
        }

        @Override
        public void onEventStatusChanged(boolean opened) {
            Message msg = new Message();
            msg.what = EVENT_STATUS_CHANGED;
            msg.obj = opened;
            m_handler.sendMessage(msg);
        }

        @Override
        public void onEventOpenAlert() {
            Message msg = new Message();
            msg.what = EVENT_OPEN_ALERT;
            m_handler.sendMessage(msg);
        }

        @Override
        public void onEventOpenReminding() {
            Message msg = new Message();
            msg.what = EVENT_OPEN_REMINDING;
            m_handler.sendMessage(msg);
        }

        @Override
        public void onDidGeneralSuccess(String commandName) {
            Message msg = new Message();
            msg.what = CMD_GENERAL_SUCCESS;
            // The success text is built here, so the handler only copies the String, for example
            // "Polling is executed successful.".
            msg.obj = commandName + " is executed successful.";
            m_handler.sendMessage(msg);
        }

        @Override
        public void onDidGeneralError(String commandName, String errorReason) {
            Message msg = new Message();
            msg.what = CMD_GENERAL_ERROR;
            // The handler expects exactly two elements, the command name and then the error reason.
            msg.obj = new String[]{commandName, errorReason};
            m_handler.sendMessage(msg);
        }

        @Override
        public void onEventNotificationEnabled() {
            Message msg = new Message();
            msg.what = ON_NOTIFICATION_ENABLED;
            m_handler.sendMessage(msg);
        }

        // RSSI readings are dropped here: no Message is posted, so they never reach the log.
        @Override
        public void onDidGetBleRssi(int rssi) {
        }

        @Override
        public void onEventConnectionStateChanged(String sConnectionStatus) {
            Message msg = new Message();
            msg.what = ON_CONNECTION_STATUS_CHANGED;
            msg.obj = sConnectionStatus;
            m_handler.sendMessage(msg);
        }
    };

    /**
     * Only the values of msg.what matter, and they have to differ from one another so each case in
     * handleMessage matches a single callback.
     */
    private final int CMD_GENERAL_SUCCESS = 10;
    private final int CMD_GENERAL_ERROR = 11;
    private final int CMD_POLLING = 20;
    private final int CMD_FW_INFO = 30;
    private final int CMD_GET_CASH_DRAWER_STATUS = 40;
    private final int CMD_GET_USAGE_COUNTER = 41;
    private final int CMD_GET_SENSOR_TYPE = 42;
    private final int CMD_GET_SENSOR_ENABLE = 43;
    private final int CMD_GET_DEVICE_NAME = 44;
    private final int CMD_GET_REMIND_TIMEOUT = 45;
    private final int CMD_GET_ALARM_ENABLE = 46;
    private final int CMD_GET_ALARM_TIMEOUT = 47;
    private final int CMD_SendOTARandom = 105;

    private final int EVENT_STATUS_CHANGED = 111;
    private final int EVENT_OPEN_ALERT = 122;
    private final int EVENT_OPEN_REMINDING = 133;

    private final int ON_CONNECTION_STATUS_CHANGED = 200;
    private final int ON_READ_REMOTE_RSSI = 211;
    private final int ON_NOTIFICATION_ENABLED = 221;

    /**
     * Declared without a Looper, so it uses the Looper of the thread that builds the activity,
     * which is the main thread.
     */
    private Handler m_handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // When msg.obj has an unexpected type or array length, str stays empty and an empty
            // line is still added to the log.
            String str = "";
            switch (msg.what) {
                case CMD_GENERAL_SUCCESS:
                    if (msg.obj instanceof String) {
                        str = msg.obj.toString();
                    }
                    break;

                case CMD_GENERAL_ERROR:
                    if (msg.obj instanceof String[]) {
                        String[] array = (String[]) msg.obj;
                        if (array.length == 2) {
                            str = "Command Name: " + array[0] + ", Error: " + array[1];
                        }
                    }
                    break;

                case ON_CONNECTION_STATUS_CHANGED:
                    if (msg.obj instanceof String) {
                        // A connection change is written both to the status line, without a
                        // timestamp, and to the log, with a timestamp.
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                        str = sdf.format(new Date()) + "\t" + msg.obj.toString();
                        tvConnectionState.setText(getResources().getString(R.string.connection_status_prefix) + msg.obj.toString());
                    }
                    break;

                case ON_READ_REMOTE_RSSI:
                    if (msg.obj instanceof Integer) {
                        str = "Rssi: " + msg.obj;
                    }
                    break;

                case ON_NOTIFICATION_ENABLED:
                    // This event carries no object, so it is logged with a timestamp and the
                    // notification_enabled string resource.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                    str = sdf.format(new Date()) + "\t" + getResources().getString(R.string.notification_enabled);
                    break;

                case CMD_SendOTARandom:
                    if (msg.obj instanceof String) {
                        str = "OTARandom: " + msg.obj.toString();
                    }
                    break;

                case EVENT_STATUS_CHANGED:
                    if (msg.obj instanceof Boolean) {
                        str = (Boolean) msg.obj ? "Status Changed: Cash Drawer is opened." : "Status Changed: Cash Drawer is closed.";
                    }
                    break;

                case EVENT_OPEN_ALERT:
                    str = "Open Alert: Cash Drawer is opened.";
                    break;

                case EVENT_OPEN_REMINDING:
                    str = "Open Reminding: Cash Drawer is opened.";
                    break;

                case CMD_POLLING:
                    if (msg.obj instanceof String[]) {
                        String[] array = (String[]) msg.obj;
                        if (array.length == 2) {
                            str = "Device Name: " + array[0] + ", State: " + array[1];
                        }
                    }
                    break;

                case CMD_FW_INFO:
                    if (msg.obj instanceof String[]) {
                        String[] array = (String[]) msg.obj;
                        if (array.length == 2) {
                            str = "Name: " + array[0] + ", Version: " + array[1];
                        }
                    }
                    break;

                case CMD_GET_CASH_DRAWER_STATUS:
                    if (msg.obj instanceof String) {
                        str = "Cash Drawer status is : " + msg.obj.toString();
                    }
                    break;

                case CMD_GET_USAGE_COUNTER:
                    if (msg.obj instanceof Integer) {
                        str = "Usage Count: " + msg.obj;
                    }
                    break;

                case CMD_GET_SENSOR_TYPE:
                    if (msg.obj instanceof CashDrawerTrigger.SensorType) {
                        // Any sensor type other than SensorType_A is shown as Type-B.
                        str = (msg.obj == CashDrawerTrigger.SensorType.SensorType_A) ? "Sensor Type is Type-A." : "Sensor Type is Type-B.";
                    }
                    break;

                case CMD_GET_SENSOR_ENABLE:
                    if (msg.obj instanceof Boolean) {
                        str = (Boolean) msg.obj ? "Sensor is enabled." : "Sensor is disabled.";
                    }
                    break;

                case CMD_GET_DEVICE_NAME:
                    if (msg.obj instanceof String) {
                        str = "Device Name: " + msg.obj.toString();
                    }
                    break;

                case CMD_GET_REMIND_TIMEOUT:
                    if (msg.obj instanceof String) {
                        str = "Remind Timeout: " + msg.obj.toString();
                    }
                    break;

                case CMD_GET_ALARM_ENABLE:
                    if (msg.obj instanceof Boolean) {
                        str = (Boolean) msg.obj ? "Alarm is enabled." : "Alarm is disabled.";
                    }
                    break;

                case CMD_GET_ALARM_TIMEOUT:
                    if (msg.obj instanceof Integer) {
                        str = "Alarm Timeout: " + msg.obj;
                    }
                    break;

                default:
                    break;
            }
            // Prepends the newest entry, so the log reads newest first. For example, "B" followed
            // by "A" shows as "A\r\nB\r\n".
            tvExecutedResult.setText(str + "\r\n" + tvExecutedResult.getText());
            super.handleMessage(msg);
        }
    };

    //endregion



}
