/*
 * Builds and at once shows an AlertDialog with a title, a message, a cancel flag and up to three
 * buttons. Each of the four constructors creates a builder on the given activity, fills it through
 * setComponent and then calls show. The constructors differ only in how many button names and
 * listeners they pass, with the rest sent as null. The AlertDialog that show returns is not
 * stored.
 */
package obverix.CashDrawerTriggerSDK;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 *  This class is used to generate confirm dialog
 *
 */

public class MessageBox
{
    /**
     * Holds the builder shared by the constructor and setComponent; it must be assigned before
     * setComponent runs.
     */
    private AlertDialog.Builder ad;

    public MessageBox(Activity activity, String title, String msg, boolean cancelable)
    {
        ad = new AlertDialog.Builder(activity);
        // The single button is labelled "Confirm" with a null listener, so clicking it just closes
        // the dialog, since AlertDialog buttons dismiss it on click.
        setComponent(title, msg, cancelable, "Confirm", null, null, null, null, null);
        ad.show();
    }

    public MessageBox(Activity activity, String title, String msg, boolean cancelable,
                      String posBtnName, DialogInterface.OnClickListener posBtnListener)
    {
        ad = new AlertDialog.Builder(activity);
        // Caller names the positive button; the negative and neutral buttons stay unset.
        setComponent(title, msg, cancelable, posBtnName, posBtnListener, null, null, null, null);
        ad.show();
    }
    
    public MessageBox(Activity activity, String title, String msg, boolean cancelable,
                      String posBtnName, DialogInterface.OnClickListener posBtnListener,
                      String negBtnName, DialogInterface.OnClickListener negBtnListener)
    {
        ad = new AlertDialog.Builder(activity);
        // Gives a positive and a negative button, leaving the neutral one unset.
        setComponent(title, msg, cancelable, posBtnName, posBtnListener, negBtnName, negBtnListener, null, null);
        ad.show();
    }

    public MessageBox(Activity activity, String title, String msg, boolean cancelable,
                      String posBtnName, DialogInterface.OnClickListener posBtnListener,
                      String negBtnName, DialogInterface.OnClickListener negBtnListener,
                      String neutralBtnName, DialogInterface.OnClickListener neutralBtnListener)
    {
        ad = new AlertDialog.Builder(activity);
        // The only form that sets all three buttons.
        setComponent(title, msg, cancelable, posBtnName, posBtnListener, negBtnName, negBtnListener, neutralBtnName, neutralBtnListener);
        ad.show();
    }

    /**
     * A null button name leaves that button hidden, which is how the shorter constructors end up
     * with one or two buttons. A non-null name with a null listener gives a button that only
     * dismisses the dialog.
     */
    private void setComponent(String title, String msg, boolean cancelable,
                              String posBtnName, DialogInterface.OnClickListener posBtnListener,
                              String negBtnName, DialogInterface.OnClickListener negBtnListener,
                              String neutralBtnName, DialogInterface.OnClickListener neutralBtnListener)
    {
        // Set "Title"
        ad.setTitle(title);

        // Set "Message"
        ad.setMessage(msg);

        // Set "Cancel"
        ad.setCancelable(cancelable);

        // Set event of click "Button"
        ad.setPositiveButton(posBtnName, posBtnListener);
        ad.setNegativeButton(negBtnName, negBtnListener);
        ad.setNeutralButton(neutralBtnName, neutralBtnListener);
    }
}
