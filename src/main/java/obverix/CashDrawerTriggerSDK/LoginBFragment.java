/*
 * Builds the second login page, where a continuation code and a PIN are typed in and read back by
 * the host. onCreateView checks that the host activity implements onLoginBFragmentListener and
 * binds the widgets. The two getters return the current text of those fields, so they work only
 * after the view exists.
 */
package obverix.CashDrawerTriggerSDK;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

public class LoginBFragment extends Fragment
{
    private final String TAG = "Login_B_Fragment";

    /**
     * These two fields have no access modifier, so other classes in the package can reach them
     * directly.
     */
    EditText etContinuationCode, etPinB;
    private Button btnPollingB, btnLoginByCC, btnUnbindingB;

    private onLoginBFragmentListener m_LoginBListener;

    /**
     * The framework rebuilds fragments through this public no-argument constructor.
     */
    public LoginBFragment()
    {

    }

    public interface onLoginBFragmentListener
    {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        FragmentActivity activity = getActivity();
        // Any other host makes view creation throw a RuntimeException.
        if (activity instanceof onLoginBFragmentListener)
            m_LoginBListener = (onLoginBFragmentListener) activity;
        else
            throw new RuntimeException(activity.toString() + " must implement onLoginBFragmentListener");

        // Inflate the layout for this fragment
        View fragmentView = inflater.inflate(R.layout.fragment_login_b, container, false);
        etContinuationCode = fragmentView.findViewById(R.id.etContinuationCode);
        etPinB = fragmentView.findViewById(R.id.etPinB);
        btnPollingB = fragmentView.findViewById(R.id.btnPollingB);
        btnLoginByCC = fragmentView.findViewById(R.id.btnLoginByCC);
        btnUnbindingB = fragmentView.findViewById(R.id.btnUnbindingB);

        return fragmentView;
    }

    /**
     * Returns the text as typed, possibly empty, with no trimming.
     */
    public String getPinFromTextView_B()
    {
        return etPinB.getText().toString();
    }

    /**
     * Returns the typed code unchanged; an empty field gives an empty string.
     */
    public String getContinuationCodeFromTextView()
    {
        return etContinuationCode.getText().toString();
    }
}
