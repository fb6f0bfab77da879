/*
 * Sends the given text as the body of a LOG_IN package. The reply carries no value, so parsing
 * yields null.
 */
package obverix.CashDrawerTriggerLibrary.command;

import obverix.CashDrawerTriggerLibrary.base.command.GNetCommand;
import obverix.CashDrawerTriggerLibrary.base.command.GNetEnums;
import obverix.CashDrawerTriggerLibrary.base.command.GNetPackage;
import obverix.CashDrawerTriggerLibrary.base.exceptions.ErrorParameterException;

/**
 * This class corresponds to the _LoginCommand specification.
 */
public class LoginCommand extends GNetCommand<Void>
{
    public LoginCommand(String rawData)
    {
        super();
        mPackage = new GNetPackage(GNetEnums.CommandSet.LOG_IN.getValue(),
                rawData, false);
    }

    @Override
    protected Void onParseAckReply(byte[] rawAckData) throws ErrorParameterException {
        // The acknowledgement bytes are not examined, so any reply content is accepted here.
        return null;
    }
}
