/*
 * Builds a LOG_OUT package with no body and yields null as its Void result without inspecting the
 * acknowledgement.
 */
package obverix.CashDrawerTriggerLibrary.command;

import obverix.CashDrawerTriggerLibrary.base.command.GNetCommand;
import obverix.CashDrawerTriggerLibrary.base.command.GNetEnums;
import obverix.CashDrawerTriggerLibrary.base.command.GNetPackage;
import obverix.CashDrawerTriggerLibrary.base.exceptions.ErrorParameterException;

/**
 * This class corresponds to the LogoutCommand sepreification.
 */
public class LogoutCommand extends GNetCommand<Void>
{
    public LogoutCommand()
    {
        super();
        mPackage = new GNetPackage(GNetEnums.CommandSet.LOG_OUT.getValue(),
                null, false);
    }

    @Override
    protected Void onParseAckReply(byte[] rawAckData) throws ErrorParameterException {
        // The reply bytes are discarded unchecked, so this never throws, whatever the reply
        // contains.
        return null;
    }
}
