/*
 * Fires the cash drawer trigger with a CONTROL_DEVICE package whose body is "c". It returns null
 * because the reply is not read.
 */
package obverix.CashDrawerTriggerLibrary.command;

import obverix.CashDrawerTriggerLibrary.base.command.GNetCommand;
import obverix.CashDrawerTriggerLibrary.base.command.GNetEnums;
import obverix.CashDrawerTriggerLibrary.base.command.GNetPackage;
import obverix.CashDrawerTriggerLibrary.base.exceptions.ErrorParameterException;

/**
 * This class corresponds to the Trigger Cash Drawer designation
 */
public class TriggerCashDrawerCommand extends GNetCommand<Void>
{
    public TriggerCashDrawerCommand()
    {
        super();
        // The same command code with body "r" resets the usage statistic, so the body letter
        // selects the action.
        mPackage = new GNetPackage(GNetEnums.CommandSet.CONTROL_DEVICE.getValue(),
                "c",
                false);
    }

    @Override
    protected Void onParseAckReply(byte[] rawAckData) throws ErrorParameterException {
        return null;
    }
}
