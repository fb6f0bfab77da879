/*
 * Sends a new password as the body of a SET_SUPERVISOR_PASSWORD package. The acknowledgement is
 * not inspected, and the Void result is always null.
 */
package obverix.CashDrawerTriggerLibrary.command;

import obverix.CashDrawerTriggerLibrary.base.command.GNetCommand;
import obverix.CashDrawerTriggerLibrary.base.command.GNetEnums;
import obverix.CashDrawerTriggerLibrary.base.command.GNetPackage;
import obverix.CashDrawerTriggerLibrary.base.exceptions.ErrorParameterException;

/**
 * This class corresponds to the set a new supervisor password specification.
 */
public class SetPasswordCommand extends GNetCommand<Void>
{
    public SetPasswordCommand(String passwd)
    {
        super();
        // The password string goes into the body exactly as given, and this class applies no
        // length or character checks.
        mPackage = new GNetPackage(GNetEnums.CommandSet.SET_SUPERVISOR_PASSWORD.getValue(),
                passwd,
                false);
    }

    @Override
    protected Void onParseAckReply(byte[] rawAckData) throws ErrorParameterException {
        return null;
    }

}
