/*
 * Requests hardware and firmware information with a GET_FIRMWARE_VERSION package that has no body.
 * It splits the text reply into the two fields held by FirmwareVersion.
 */
package obverix.CashDrawerTriggerLibrary.command;

import obverix.CashDrawerTriggerLibrary.base.command.GNetCommand;
import obverix.CashDrawerTriggerLibrary.base.command.GNetEnums;
import obverix.CashDrawerTriggerLibrary.base.command.GNetPackage;
import obverix.CashDrawerTriggerLibrary.base.exceptions.ErrorParameterException;

/**
 * This class corresponds to the Get firmware version command specification.
 */
public class GetFirmwareVersionCommand extends GNetCommand<GetFirmwareVersionCommand.FirmwareVersion>
{
    public GetFirmwareVersionCommand()
    {
        super();
        mPackage = new GNetPackage(GNetEnums.CommandSet.GET_FIRMWARE_VERSION.getValue(),
                null, false);
    }

    public static class FirmwareVersion
    {
        public String mHardwareInfo;
        public String mFirmwareInfo;

        FirmwareVersion(byte[] rawData)
        {
            String rawStr = new String(rawData);
            // A reply such as "Xhw fw" splits on spaces into "hw", the first part minus its first
            // character, and "fw"; any further space-separated parts are ignored.
            String []parts = rawStr.split(" ");
            if(parts.length > 1){
                mHardwareInfo = parts[0].substring(1); // trim first char
                mFirmwareInfo = parts[1];
            }
            else {
                // When the reply has no space, both fields receive the whole reply text, so
                // neither is left null.
                mHardwareInfo = rawStr;
                mFirmwareInfo = rawStr;
            }

        }
    }

    @Override
    protected FirmwareVersion onParseAckReply(byte[] rawAckData) throws ErrorParameterException {
        return new FirmwareVersion(rawAckData);
    }
}
