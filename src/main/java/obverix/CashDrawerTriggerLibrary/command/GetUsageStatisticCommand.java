/*
 * Reads the usage statistic by sending a GET_STATUS package with body "a". It converts the ASCII
 * digits of the reply to an Integer.
 */
package obverix.CashDrawerTriggerLibrary.command;

import obverix.CashDrawerTriggerLibrary.ConvertTools;
import obverix.CashDrawerTriggerLibrary.base.command.GNetCommand;
import obverix.CashDrawerTriggerLibrary.base.command.GNetEnums;
import obverix.CashDrawerTriggerLibrary.base.command.GNetPackage;
import obverix.CashDrawerTriggerLibrary.base.exceptions.ErrorParameterException;

/**
 * This class corresponds to the get Usage Status status data command specification
 */
public class GetUsageStatisticCommand extends GNetCommand<Integer>
{
    public GetUsageStatisticCommand()
    {
        super();
        mPackage = new GNetPackage(GNetEnums.CommandSet.GET_STATUS.getValue(),
                "a",
                false);
    }

    @Override
    protected Integer onParseAckReply(byte[] rawAckData) throws ErrorParameterException {
        // The first reply byte is dropped before conversion; for example, a four-byte reply
        // becomes a three-byte array copied from index 1.
        byte[] rawReply = new byte[rawAckData.length - 1];
        System.arraycopy(rawAckData, 1, rawReply, 0, rawReply.length);
        return ConvertTools.BytesASCIItoInteger(rawReply);
    }
}
