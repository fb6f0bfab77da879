package obverix.CashDrawerTriggerLibrary.command;

import obverix.CashDrawerTriggerLibrary.base.command.GNetCommand;
import obverix.CashDrawerTriggerLibrary.base.command.GNetEnums;
import obverix.CashDrawerTriggerLibrary.base.command.GNetPackage;
import obverix.CashDrawerTriggerLibrary.base.exceptions.ErrorParameterException;

/**
 * This class corresponds to the Set EEPROM data specification.
 */
public class SetEEPROMCommand extends GNetCommand<String>
{
    // rawAddr & rawData are entered by ASCIIs
    public SetEEPROMCommand(byte[] rawAddr, byte[] rawData)
    {
        super();
        // Address and data are joined with a comma, giving the same body as the String
        // constructor. Unlike the other commands here, true is passed as the last argument.
        mPackage = new GNetPackage(GNetEnums.CommandSet.SET_EEPROM.getValue(),
                new String(rawAddr)
                        + ","
                        + new String(rawData), true);
    }
    // Or user can enter raw data by string type.
    public SetEEPROMCommand(String addr, String data)
    {
        super();

        String body = addr + "," + data;

        mPackage = new GNetPackage(GNetEnums.CommandSet.SET_EEPROM.getValue(),
                body, true);
    }

    @Override
    protected String onParseAckReply(byte[] rawAckData) throws ErrorParameterException {
        // Returns the acknowledgement as text, decoded with the platform default charset.
        return new String(rawAckData);
    }
}
