/*
 * Sends an UPDATE_NEW_SETTING_FORM_EEPROM package with no body, ignores the reply and returns
 * null.
 */
package obverix.CashDrawerTriggerLibrary.command;

import obverix.CashDrawerTriggerLibrary.base.command.GNetCommand;
import obverix.CashDrawerTriggerLibrary.base.command.GNetEnums;
import obverix.CashDrawerTriggerLibrary.base.command.GNetPackage;

/**
 * This class corresponds to the update new EEPROM settings specification.
 */
public class UpdateSettingsCommand extends GNetCommand<Void>
{
    public UpdateSettingsCommand()
    {
        super();
        mPackage = new GNetPackage(GNetEnums.CommandSet.UPDATE_NEW_SETTING_FORM_EEPROM.getValue(),
                null,
                false);
    }

    @Override
    protected Void onParseAckReply(byte[] rawAckData) {
        return null;
    }
}
