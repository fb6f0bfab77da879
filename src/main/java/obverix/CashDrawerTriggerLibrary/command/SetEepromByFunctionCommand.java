/*
 * Writes a value under the SET_GET_EEPROM command code by sending the address and value joined
 * with no separator. Nothing is returned from the reply.
 */
package obverix.CashDrawerTriggerLibrary.command;

import obverix.CashDrawerTriggerLibrary.base.command.GNetCommand;
import obverix.CashDrawerTriggerLibrary.base.command.GNetEnums;
import obverix.CashDrawerTriggerLibrary.base.command.GNetPackage;
import obverix.CashDrawerTriggerLibrary.base.exceptions.ErrorParameterException;

/**
 * This class corresponds to the Set EEPROM data specification.
 */
public class SetEepromByFunctionCommand extends GNetCommand<Void>
{
    public SetEepromByFunctionCommand(String addr, String value)
    {
        super();

        // Unlike SetEEPROMCommand, no comma is inserted here, so address "12" with value "5" is
        // sent as "125".
        mPackage = new GNetPackage(GNetEnums.CommandSet.SET_GET_EEPROM.getValue(),
                addr + value, false);
    }

    @Override
    protected Void onParseAckReply(byte[] rawAckData) throws ErrorParameterException {
        return null;
    }
}
