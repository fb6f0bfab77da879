package obverix.CashDrawerTriggerLibrary.base;

public interface ProtocolPackage {
    int getCommandSet();

    /**
     * 取得事件 ID 號碼
     *
     * @return 事件 ID 號碼
     */
    int getEventID();

    /**
     * 是否為ACK回應
     *
     * @return true/false
     */
    boolean isACK();

    boolean isEvent();

    boolean isCheckError();

    boolean isNAK();

    byte[] getParameters();

    byte[] toBytes();
}
