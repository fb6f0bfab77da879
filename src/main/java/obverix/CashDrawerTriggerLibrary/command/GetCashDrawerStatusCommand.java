/*
 * Asks for the cash drawer state by sending a GET_STATUS package with body "c". It then maps the
 * single status character in the reply to a CashDrawerStatus value.
 */
package obverix.CashDrawerTriggerLibrary.command;

import obverix.CashDrawerTriggerLibrary.CashDrawerStatus;
import obverix.CashDrawerTriggerLibrary.base.command.GNetCommand;
import obverix.CashDrawerTriggerLibrary.base.command.GNetEnums;
import obverix.CashDrawerTriggerLibrary.base.command.GNetPackage;
import obverix.CashDrawerTriggerLibrary.base.exceptions.ErrorParameterException;
import obverix.CashDrawerTriggerLibrary.base.tools.GTool;

public class GetCashDrawerStatusCommand extends GNetCommand<CashDrawerStatus>
{
    public GetCashDrawerStatusCommand()
    {
        super();
        mPackage = new GNetPackage(GNetEnums.CommandSet.GET_STATUS.getValue(),
                "c",
                false);
    }

    @Override
    protected CashDrawerStatus onParseAckReply(byte[] rawAckData) throws ErrorParameterException {
        // Only a three-byte reply is accepted, and its third byte chooses the result; for example
        // '1' gives Open. Any other length or character falls through to the exception below,
        // which shows the reply in hex.
        if(rawAckData.length == 3){
            switch (rawAckData[2]){
                case '0' :
                    return CashDrawerStatus.Close;

                case '1' :
                    return CashDrawerStatus.Open;

                case '2' :
                    return CashDrawerStatus.WithoutSensor;
            }
        }

        throw new ErrorParameterException("Cash Drawer Status: " + GTool.bytesToHexString(rawAckData));
    }

}
