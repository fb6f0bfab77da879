/*
 * Represents one GNet frame as a byte buffer: STX, a one-byte command code, optional data,
 * optional two ASCII hex checksum characters, then CR. Outgoing frames are built from a command
 * and a data string; incoming ones are copied out of a receive buffer, and the accessors read the
 * code at index 1 and the data from index 2. toBytes returns a copy, so callers cannot change the
 * stored frame.
 */
package obverix.CashDrawerTriggerLibrary.base.command;

import obverix.CashDrawerTriggerLibrary.base.ProtocolPackage;

public class GNetPackage implements ProtocolPackage {
    static final byte ASC_STX = 0x02;
    static final byte ASC_CR = '\r';
    public static final int INDEX_HEADER = 0;
    public static final int GNET_CODE_ACK = 65;         //正確回應代號
    public static final int GNET_CODE_NAK = 78;         //錯誤回應代號
    private static final byte HEADER_CRC_SIZE = 3;      //標頭與CRC的大小
    private static final int INDEX_COMMAND_CODE = 1;    //命令代碼的位置
    private static final int INDEX_START_OF_DATA = 2;   //資料起始位置
    /**
     * Stays null when the receive constructor gets a non-positive length or an out-of-range slice;
     * the accessors other than toBytes and getEventID then throw NullPointerException.
     */
    private byte[] mBuffer = null;

    public GNetPackage(byte[] bArray, int startPosition, int len) {

        if (len > 0) {
            try {
                mBuffer = new byte[len];
                // 從接收位置開始切割陣列
                System.arraycopy(bArray, startPosition, mBuffer, 0, len);
            } catch (Exception ex) {
                mBuffer = null;
            }
        }
    }

    public GNetPackage(char commandSet, String data, boolean isCRC) {
        makeGNetPackage((byte) commandSet, data, isCRC);
    }

    /**
     * 建立封包
     *
     * @param commandSet 封包的控制碼
     * @param data       封包內容
     * @param isCRC      是否要加入CRC
     */
    public GNetPackage(byte commandSet, String data, boolean isCRC) {
        makeGNetPackage(commandSet, data, isCRC);
    }

    private void makeGNetPackage(byte commandSet, String data, boolean isCRC) {
        /*
         * 把命令碼和資料部分組成長度＋２的buffer
         */
        int len = (data != null) ? data.length() : 0;

        /*
         * 假如data長度大於零時，則長度會增加,同時也把指令部份放入傳送Buffer
         */
        StringBuffer token = new StringBuffer();
        int CRCIdx = INDEX_COMMAND_CODE;  //需檢查碼的部分，在第一位。
        token.append(String.format("%c%c", ASC_STX, commandSet));
        if (len > 0) {
            token.append(data);
        }
        if (isCRC) {
            // Two placeholder characters reserve the checksum slots, which are overwritten once
            // the bytes exist.
            token.append("  ");
        }
        token.append(String.format("%c", ASC_CR));
        // Converted with the platform default charset; the checksum loop indexes by data.length(),
        // which matches byte positions only when each character encodes to one byte.
        mBuffer = token.toString().getBytes();
        if (isCRC) {
            int checkSum = 0;
            int i;
            // Sums the command byte and the data bytes, then writes bits 4-7 and 0-3 of the sum as
            // two ASCII hex digits. Example: 'D' with data "01" sums 0x44+0x30+0x31=0xA5, giving
            // "A5"; 'L' with no data gives "4C".
            int maxIndex = CRCIdx + len + 1;
            //sum 從控制碼到資料結尾
            for (i = CRCIdx; i < maxIndex; i++) {
                checkSum += mBuffer[i] & 0xFF;
            }
            mBuffer[i] = (byte) ((checkSum >> 4) & 0x0F);
            mBuffer[i + 1] = (byte) (checkSum & 0x0F);

            //轉為ASCII
            for (; i < maxIndex + 2; i++) {
                // Nibbles 0-9 become '0'-'9', and 10-15 become 'A'-'F' because 10+0x37=0x41.
                if (mBuffer[i] < 10)
                    mBuffer[i] |= 0x30;
                else
                    mBuffer[i] += 0x37;
            }
        }
    }

    /**
     * 是否為事件封包
     *
     * @return true/false
     */
    @Override
    public boolean isEvent() {
        // Any code other than the ACK and NAK codes counts as an event.
        return ((mBuffer[INDEX_COMMAND_CODE] != GNET_CODE_ACK) && (mBuffer[INDEX_COMMAND_CODE] != GNET_CODE_NAK));
    }

    @Override
    public int getEventID() {
        return 0;
    }

    /**
     * 取得回應命令碼
     *
     * @return 命令碼
     */
    @Override
    public int getCommandSet() {
        return mBuffer[INDEX_COMMAND_CODE];
    }

    /**
     * 是否為ACK回應
     *
     * @return true/false
     */
    @Override
    public boolean isACK() {
        return (mBuffer[INDEX_COMMAND_CODE] == GNET_CODE_ACK);
    }

    @Override
    public boolean isNAK() {
        return (mBuffer[INDEX_COMMAND_CODE] == GNET_CODE_NAK);
    }

    /**
     * 取得封包長度
     *
     * @return 封包長度
     */
    public int getLength() {
        // Counts the bytes between the command code and the final byte, so for a received frame
        // any checksum characters are included: STX 'A' '1' '2' CR gives 2.
        return mBuffer.length - HEADER_CRC_SIZE;
    }

    /**
     * 取得字串資料
     *
     * @return
     */
    public String getStringData() {
        String data = null;
        int len = getLength();
        if (len > 0) {

            data = new String(mBuffer, INDEX_START_OF_DATA, len);
        }
        return data;
    }

    @Override
    public byte[] getParameters() {
        byte[] buffer = null;
        int len = getLength();
        if (len > 0) {
            buffer = new byte[len];
            System.arraycopy(mBuffer, INDEX_START_OF_DATA, buffer, 0, len);
        }
        return buffer;
    }

    /**
     * 取得數字(hex)資料
     *
     * @return
     */
    public int getIntegerData() {
        int value = -1;
        int len = getLength();
        if (len > 0) {
            value = 0;
            //$AA CRC $CC$CC CR
            //8bytes 為一組 32bit
            if (len > 8)
                len = 8;

            // Reads at most eight hex digits, upper or lower case, and stops at the first other
            // byte; no data returns -1. Data "1a" gives 0x1A = 26, and eight digits fill all 32
            // bits, so "FFFFFFFF" also gives -1.
            int iEnd = INDEX_START_OF_DATA + len;
            for (int i = INDEX_START_OF_DATA; i < iEnd; i++) {
                value = (value << 4);
                if (mBuffer[i] >= 0x30 && mBuffer[i] <= 0x39)
                    value |= (mBuffer[i] - 0x30);
                else if (mBuffer[i] >= 0x41 && mBuffer[i] <= 0x46)
                    value |= (mBuffer[i] - 0x41 + 10);
                else if (mBuffer[i] >= 0x61 && mBuffer[i] <= 0x66)
                    value |= (mBuffer[i] - 0x61 + 10);
                else
                    break;
            }
        }
        return value;
    }

    /**
     * 是否檢查錯誤
     *
     * @return true/false
     */
    @Override
    public boolean isCheckError() {
        //$AA CRC $CC$CC CR
        return ((mBuffer[mBuffer.length - 1] != '\r') && (mBuffer[INDEX_HEADER] == ASC_STX));//for E2
    }

    /**
     * 取得封包byte array
     *
     * @return
     */
    @Override
    public byte[] toBytes() {
        byte[] bytes = null;
        if (mBuffer != null) {
            bytes = new byte[mBuffer.length];
            System.arraycopy(mBuffer, 0, bytes, 0, mBuffer.length);
        }
        return bytes;
    }
}
