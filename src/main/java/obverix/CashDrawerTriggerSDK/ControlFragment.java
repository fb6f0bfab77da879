/*
 * Inflates a control page with three buttons and lets the host switch them all between shown and
 * hidden in one call. The host activity must implement onControlFragmentListener, which is checked
 * when the view is built. dt305Setting hides the three buttons and dt205Setting shows them, and
 * both read the button fields, so they work only after onCreateView has filled those fields.
 */
package obverix.CashDrawerTriggerSDK;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

public class ControlFragment extends Fragment
{
    private final String TAG = "Control_Fragment";

    private Button btnOTARandom, btnGetCounter, btnResetCounter;

    private onControlFragmentListener m_ControlListener;

    public interface onControlFragmentListener
    {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        FragmentActivity activity = getActivity();
        // A host that does not implement the interface stops view creation with a RuntimeException
        // naming the activity.
        if (activity instanceof onControlFragmentListener)
            m_ControlListener = (onControlFragmentListener) activity;
        else
            throw new RuntimeException(activity.toString() + " must implement onControlFragmentListener");

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View fragmentView = inflater.inflate(R.layout.fragment_control, container, false);
        btnOTARandom = fragmentView.findViewById(R.id.btnOTARandom);
        btnGetCounter = fragmentView.findViewById(R.id.btnGetCounter);
        btnResetCounter = fragmentView.findViewById(R.id.btnResetCounter);

        return fragmentView;
    }

    /**
     * GONE rather than INVISIBLE, so the hidden buttons take no layout space.
     */
    public void dt305Setting()
    {
        btnOTARandom.setVisibility(View.GONE);
        btnGetCounter.setVisibility(View.GONE);
        btnResetCounter.setVisibility(View.GONE);
    }

    /**
     * Reverses every visibility change made by dt305Setting.
     */
    public void dt205Setting()
    {
        btnOTARandom.setVisibility(View.VISIBLE);
        btnGetCounter.setVisibility(View.VISIBLE);
        btnResetCounter.setVisibility(View.VISIBLE);
    }
}
