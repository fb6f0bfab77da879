/*
 * Sends the given address body in a SET_GET_EEPROM package and returns the whole reply decoded as
 * a string. SetEepromByFunctionCommand uses the same command code but appends a value to the
 * address.
 */
package obverix.CashDrawerTriggerLibrary.command;

import obverix.CashDrawerTriggerLibrary.base.command.GNetCommand;
import obverix.CashDrawerTriggerLibrary.base.command.GNetEnums;
import obverix.CashDrawerTriggerLibrary.base.command.GNetPackage;

/**
 * This class corresponds to the Set and Get a specific EEPROM data specification.
 */
public class GetEepromByFunctionCommand extends GNetCommand<String>
{
    public GetEepromByFunctionCommand(String addr)
    {
        super();
        mPackage = new GNetPackage(GNetEnums.CommandSet.SET_GET_EEPROM.getValue(),
                addr,
                false);
    }

    @Override
    protected String onParseAckReply(byte[] rawAckData){
        return new String(rawAckData);
    }
}
