/*
 * Builds the settings page, which holds a device name, a remind timeout, an alarm timeout and
 * alarm buttons, and hands their values to the host. The host reads the fields through three
 * getters. The two timeout getters turn a blank field into "0" and write that back to the screen.
 * dt305Setting and dt205Setting adjust the page for two forms: one makes the timeout fields take
 * decimal numbers and hides the update button, and the other hides every alarm control. Every
 * method here depends on fields set in onCreateView.
 */
package obverix.CashDrawerTriggerSDK;

import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

public class SetSettingFragment extends Fragment
{
    private final String TAG = "Set_Setting_Fragment";

    private EditText etDeviceName, etRemindTimeout, etAlarmTimeout;
    private Button btnSetAlarmStatusEnabled, btnSetAlarmStatusDisable, btnSetAlarmTimeout, btnUpdateSetting;
    private TextView tvAlarmTimeoutTitle;

    private onSetSettingFragmentListener m_setSettingListener;

    public interface onSetSettingFragmentListener
    {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        FragmentActivity activity = getActivity();
        // A host without onSetSettingFragmentListener makes view creation throw a
        // RuntimeException.
        if (activity instanceof onSetSettingFragmentListener)
            m_setSettingListener = (onSetSettingFragmentListener) activity;
        else
            throw new RuntimeException(activity.toString() + " must implement onSetSettingFragmentListener");

        // Inflate the layout for this fragment
        View fragmentView = inflater.inflate(R.layout.fragment_set_setting, container, false);
        etDeviceName = fragmentView.findViewById(R.id.etDeviceName);
        etRemindTimeout = fragmentView.findViewById(R.id.etRemindTimeout);
        etAlarmTimeout = fragmentView.findViewById(R.id.etAlarmTimeout);
        btnSetAlarmStatusEnabled = fragmentView.findViewById(R.id.btnSetAlarmStatusEnabled);
        btnSetAlarmStatusDisable = fragmentView.findViewById(R.id.btnSetAlarmStatusDisable);
        tvAlarmTimeoutTitle = fragmentView.findViewById(R.id.tvAlarmTimeoutTitle);
        btnSetAlarmTimeout = fragmentView.findViewById(R.id.btnSetAlarmTimeout);
        btnUpdateSetting = fragmentView.findViewById(R.id.btnUpdateSetting);

        return fragmentView;
    }

    /**
     * Returns the name as typed, which may be empty.
     */
    public String getDeviceNameFromTextView()
    {
        return etDeviceName.getText().toString();
    }

    public String getRemindTimeoutFromTextView()
    {
        String remindTimeout = etRemindTimeout.getText().toString();

        // Only an exactly empty string counts as blank, so "  " is returned unchanged, while ""
        // becomes "0".
        if (remindTimeout.equals(""))
        {
            remindTimeout = "0";
            // Writes the default back so the field shows the same value the caller received.
            etRemindTimeout.setText("0");
        }

        return remindTimeout;
    }

    public String getAlarmTimeoutFromTextView()
    {
        String alarmTimeout = etAlarmTimeout.getText().toString();

        // Same rule as the remind timeout: "" becomes "0", shown and returned, and "15" is
        // returned unchanged.
        if (alarmTimeout.equals(""))
        {
            alarmTimeout = "0";
            etAlarmTimeout.setText("0");
        }

        return alarmTimeout;
    }

    public void dt305Setting()
    {
        // ************
        //  set Input Type to "Number & Decimal"
        // ************
        etRemindTimeout.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        etAlarmTimeout.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

        // Only the update button is hidden for this form.
        btnUpdateSetting.setVisibility(View.GONE);
    }

    /**
     * Hides the alarm status buttons, the alarm timeout title, its button and its field.
     * getAlarmTimeoutFromTextView still reads the hidden field and returns "0" when it is blank.
     */
    public void dt205Setting()
    {
        btnSetAlarmStatusEnabled.setVisibility(View.GONE);
        btnSetAlarmStatusDisable.setVisibility(View.GONE);
        tvAlarmTimeoutTitle.setVisibility(View.GONE);
        btnSetAlarmTimeout.setVisibility(View.GONE);
        etAlarmTimeout.setVisibility(View.GONE);
    }
}
