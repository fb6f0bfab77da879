/*
 * Wraps a caller-supplied body in a CONTROL_DEVICE package and returns the device's
 * acknowledgement without changing it, so the caller has to interpret the reply.
 */
package obverix.CashDrawerTriggerLibrary.command;

import obverix.CashDrawerTriggerLibrary.base.command.GNetCommand;
import obverix.CashDrawerTriggerLibrary.base.command.GNetEnums;
import obverix.CashDrawerTriggerLibrary.base.command.GNetPackage;
import obverix.CashDrawerTriggerLibrary.base.exceptions.ErrorParameterException;

/**
 * This class corresponds to the Control device command
 */
public class ControlDeviceCommand extends GNetCommand<byte[]>
{
    public ControlDeviceCommand(String body)
    {
        super();
        mPackage = new GNetPackage(GNetEnums.CommandSet.CONTROL_DEVICE.getValue(),
                body,
                false);
    }

    @Override
    protected byte[] onParseAckReply(byte[] rawAckData) throws ErrorParameterException {
        // The reply bytes are handed back exactly as received, with no length or content checks.
        return rawAckData;
    }
}
