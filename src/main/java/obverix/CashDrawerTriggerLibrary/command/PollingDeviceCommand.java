/*
 * Polls the device with a POLLING_DEVICE package that has no body. It parses the reply into a
 * product name, a login state text and a 16-byte key. The reply is read in this order: one leading
 * byte, the name, a comma, a state character, one skipped byte, then the key.
 */
package obverix.CashDrawerTriggerLibrary.command;

import obverix.CashDrawerTriggerLibrary.GNetPlusKey;
import obverix.CashDrawerTriggerLibrary.base.command.GNetCommand;
import obverix.CashDrawerTriggerLibrary.base.command.GNetEnums;
import obverix.CashDrawerTriggerLibrary.base.command.GNetPackage;
import obverix.CashDrawerTriggerLibrary.base.exceptions.ErrorParameterException;

/**
 * This class corresponds to the polling device command.
 */
public class PollingDeviceCommand extends GNetCommand<PollingDeviceCommand.PollingDeviceInfo>
{
    public static class PollingDeviceInfo
    {
        public String mProductName;
        public String mLoginState;
        public GNetPlusKey mKey;

        PollingDeviceInfo(byte[] rawData)
        {
            // parse and analyze raw data.
            byte[] rawKey = new byte[16];
            // The loop bound leaves room for the 16 key bytes after the comma, since a comma at
            // index i needs i + 19 bytes in total. A comma closer to the end is never found, and
            // then all three fields stay null.
            for(int i = 0; i < (rawData.length - rawKey.length - 2); i++){
                // Each qualifying comma runs the parse again, so when several commas appear, the
                // last one decides the fields.
                if(rawData[i] == ','){
                    byte []name = new byte[i - 1];
                    System.arraycopy(rawData, 1, name, 0, name.length);
                    byte state = rawData[i + 1];
                    System.arraycopy(rawData, i + 3, rawKey, 0, rawKey.length);
                    mKey = new GNetPlusKey(rawKey);
                    String lState;
                    switch(state) {
                        case '0':
                            lState = "Logout";
                            break;
                        case '1':
                            lState = "Login";
                            break;
                        case '2':
                            lState = "Logout and using default key";
                            break;
                        default:
                            lState = "";
                    }

                    mProductName = new String(name);
                    mLoginState = lState;
                }
            }
        }
    }

    public PollingDeviceCommand()
    {
        super();
        mPackage = new GNetPackage(GNetEnums.CommandSet.POLLING_DEVICE.getValue(),
                null, false);
    }

    @Override
    protected PollingDeviceInfo onParseAckReply(byte[] rawAckData) throws ErrorParameterException {
        return new PollingDeviceInfo(rawAckData);
    }
}
