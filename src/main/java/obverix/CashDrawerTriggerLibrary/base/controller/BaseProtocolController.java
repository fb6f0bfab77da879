/*
 * Defines the controller contract: command deques are added, the controller runs between start and
 * stop, incoming packages go to parseCommand, and outgoing bytes go with their channel id to the
 * listener set through setOnNotifyToSendListener.
 */
package obverix.CashDrawerTriggerLibrary.base.controller;

import obverix.CashDrawerTriggerLibrary.base.ApiCommandDeque;
import obverix.CashDrawerTriggerLibrary.base.ProtocolPackage;

public abstract class BaseProtocolController {
    /**
     * Stays null until a listener is set.
     */
    protected BaseProtocolController.OnNotifyToSendListener mOnNotifyToSendListener;

    public abstract void add(ApiCommandDeque apiCommandDeque);

    public abstract void start();

    public abstract void stop();

    public abstract void parseCommand(ProtocolPackage pkg);

    public void setOnNotifyToSendListener(BaseProtocolController.OnNotifyToSendListener onNotifyToSendListener) {
        mOnNotifyToSendListener = onNotifyToSendListener;
    }

    public interface OnNotifyToSendListener {
        void onNotifyToSend(byte[] data, String channelId);
    }
}
