/*
 * Inflates a page with two query buttons whose visibility the host switches through two methods.
 * This is the opposite pairing to the control page: dt205Setting hides both buttons and
 * dt305Setting shows them. The host activity must implement onGetSettingFragmentListener, checked
 * in onCreateView. Both setting methods use fields assigned there, so they must run after the view
 * exists.
 */
package obverix.CashDrawerTriggerSDK;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

public class GetSettingFragment extends Fragment
{
    private final String TAG = "Get_Setting_Fragment";

    private Button btnGetAlarmStatus, btnGetAlarmTimeout;

    private onGetSettingFragmentListener m_getSettingListener;

    public interface onGetSettingFragmentListener
    {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        FragmentActivity activity = getActivity();
        // Any host without the interface makes view creation throw a RuntimeException.
        if (activity instanceof onGetSettingFragmentListener)
            m_getSettingListener = (onGetSettingFragmentListener) activity;
        else
            throw new RuntimeException(activity.toString() + " must implement onGetSettingFragmentListener");

        View fragmentView = inflater.inflate(R.layout.fragment_get_setting, container, false);
        btnGetAlarmStatus = fragmentView.findViewById(R.id.btnGetAlarmStatus);
        btnGetAlarmTimeout = fragmentView.findViewById(R.id.btnGetAlarmTimeout);

        return fragmentView;
    }

    /**
     * GONE removes the buttons from layout entirely, and dt305Setting restores both.
     */
    public void dt205Setting()
    {
        btnGetAlarmStatus.setVisibility(View.GONE);
        btnGetAlarmTimeout.setVisibility(View.GONE);
    }

    public void dt305Setting()
    {
        btnGetAlarmStatus.setVisibility(View.VISIBLE);
        btnGetAlarmTimeout.setVisibility(View.VISIBLE);
    }
}
