/*
 * Asks for a reset of the usage statistic by sending a CONTROL_DEVICE package with body "r". The
 * reply is not parsed, and the result is null.
 */
package obverix.CashDrawerTriggerLibrary.command;

import obverix.CashDrawerTriggerLibrary.base.command.GNetCommand;
import obverix.CashDrawerTriggerLibrary.base.command.GNetEnums;
import obverix.CashDrawerTriggerLibrary.base.command.GNetPackage;
import obverix.CashDrawerTriggerLibrary.base.exceptions.ErrorParameterException;

/**
 * This class corresponds to the RESET Usage Status Statistic data command specification
 */
public class ResetUsageStatisticCommand extends GNetCommand<Void>
{
    public ResetUsageStatisticCommand()
    {
        super();
        // TriggerCashDrawerCommand uses the same command code, and only this one-letter body tells
        // the two apart.
        mPackage = new GNetPackage(GNetEnums.CommandSet.CONTROL_DEVICE.getValue(),
                "r",
                false);
    }

    @Override
    protected Void onParseAckReply(byte[] rawAckData) throws ErrorParameterException {
        return null;
    }
}
