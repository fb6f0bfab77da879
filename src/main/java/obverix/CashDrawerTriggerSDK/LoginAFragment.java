/*
 * Builds the first login page with a PIN field, a continuation-code display and three buttons. It
 * also hands the typed PIN and a shown code between the host and the screen. The host pushes a
 * code in through showContinuationCode and pulls the PIN out through getPinFromTextView_A.
 * dt305Setting and dt205Setting switch the page between two forms: one hides the continuation-code
 * widgets and the unbinding button, and they differ in the binding button's label and the PIN
 * length cap. All of these methods need onCreateView to have run first.
 */
package obverix.CashDrawerTriggerSDK;

import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

public class LoginAFragment extends Fragment
{
    private final String TAG = "Login_A_Fragment";

    private TextView tvContinuationCode, tvContinuationCodeTitle;
    private EditText etPinA;
    private Button btnBinding, btnCreateCC, btnUnbindingA;

    private onLoginAFragmentListener m_LoginAListener;

    /**
     * The fragment framework recreates fragments through a public no-argument constructor, so this
     * must stay public and take no arguments.
     */
    public LoginAFragment()
    {

    }

    public interface onLoginAFragmentListener
    {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        FragmentActivity activity = getActivity();
        // A host without onLoginAFragmentListener makes view creation throw a RuntimeException.
        if (activity instanceof onLoginAFragmentListener)
            m_LoginAListener = (onLoginAFragmentListener) activity;
        else
            throw new RuntimeException(activity.toString() + " must implement onLoginAFragmentListener");

        // Inflate the layout for this fragment
        View fragmentView = inflater.inflate(R.layout.fragment_login_a, container, false);
        tvContinuationCode = fragmentView.findViewById(R.id.tvContinuationCode);
        etPinA = fragmentView.findViewById(R.id.etPinA);
        btnBinding = fragmentView.findViewById(R.id.btnBinding);
        tvContinuationCodeTitle = fragmentView.findViewById(R.id.tvContinuationCodeTitle);
        btnCreateCC = fragmentView.findViewById(R.id.btnCreateCC);
        btnUnbindingA = fragmentView.findViewById(R.id.btnUnbindingA);

        return fragmentView;
    }

    /**
     * Replaces whatever text was shown before, with no formatting.
     */
    public void showContinuationCode(String continuationCode)
    {
        tvContinuationCode.setText(continuationCode);
    }

    /**
     * Returns the raw text, which may be empty, and does no length or digit check of its own.
     */
    public String getPinFromTextView_A()
    {
        return etPinA.getText().toString();
    }

    public void dt305Setting()
    {
        tvContinuationCode.setVisibility(View.GONE);
        tvContinuationCodeTitle.setVisibility(View.GONE);
        btnCreateCC.setVisibility(View.GONE);
        btnUnbindingA.setVisibility(View.GONE);

        // The same button is relabelled per form, so any click handling must not depend on its
        // text.
        btnBinding.setText("SetPassword");
        // setFilters replaces the whole filter array, so this 4-character cap takes the place of
        // the 12-character cap set by dt205Setting rather than adding to it.
        etPinA.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
    }

    public void dt205Setting()
    {
        tvContinuationCode.setVisibility(View.VISIBLE);
        tvContinuationCodeTitle.setVisibility(View.VISIBLE);
        btnCreateCC.setVisibility(View.VISIBLE);
        btnUnbindingA.setVisibility(View.VISIBLE);

        btnBinding.setText("Binding");
        // Same replacement in the other direction, allowing up to 12 characters.
        etPinA.setFilters(new InputFilter[]{new InputFilter.LengthFilter(12)});
    }
}
