/*
 * Requests EEPROM data by sending the given address as the body of a GET_EEPROM package. It
 * returns the whole reply as a string.
 */
package obverix.CashDrawerTriggerLibrary.command;

import obverix.CashDrawerTriggerLibrary.base.command.GNetCommand;
import obverix.CashDrawerTriggerLibrary.base.command.GNetEnums;
import obverix.CashDrawerTriggerLibrary.base.command.GNetPackage;
import obverix.CashDrawerTriggerLibrary.base.exceptions.ErrorParameterException;

/**
 * This class corresponds to the Get EEPROM data command specification.
 */
public class GetEEPROMCommand extends GNetCommand<String>
{
    public GetEEPROMCommand(String addr)
    {
        super();
        mPackage = new GNetPackage(GNetEnums.CommandSet.GET_EEPROM.getValue(),
                addr,
                false);
    }

    @Override
    protected String onParseAckReply(byte[] rawAckData) throws ErrorParameterException {
        // The full acknowledgement is decoded with the platform default charset, and no leading
        // bytes are stripped.
        return new String(rawAckData);
    }
}
