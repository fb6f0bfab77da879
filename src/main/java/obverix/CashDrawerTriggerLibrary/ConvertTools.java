package obverix.CashDrawerTriggerLibrary;

public class ConvertTools
{

    /**
     * 2進位的Byte[]轉成16進位的字串
     * @param array Byte[]
     * @param split 各個Byte間的分隔符號，可傳入null表示無分隔符號
     * @return 16進位(0~F)字串
     */
    static public String byteArrayToHexString(byte[] array, String split)
    {
        char[] hexs = "0123456789ABCDEF".toCharArray();
        StringBuffer sb = new StringBuffer();
        // A null array yields an empty string rather than an exception.
        int slen = (array != null) ? array.length : 0;

        for (int i = 0 ; i < slen; ++i)
        {
            byte b = array[i];

            if (i > 0 && split != null) sb.append(split); //i>0才有分隔符號
            // The mask drops sign extension: byte 0xB0 is -80, -80 >> 4 is -5, and -5 & 0x0F is
            // 0xB.
            sb.append(hexs[(b >> 4) & 0x0F]);
            sb.append(hexs[b & 0x0F]);
        }

        return sb.toString();
    }

    /**
     * 16進位(0~F)字串轉成2進位的Byte[]
     * @param hex 16進位(0~F)字串
     * @return Byte[]
     */
    static public byte[] HexStringToByteArray(String hex)
    {
        // hex must not be null. An odd length gets a leading zero, so "ABC" becomes {0x0A, 0xBC}.
        int slen = hex.length();
        if (slen % 2 == 1) {
            hex = "0" + hex; // 0-padding to Even
            slen ++;
        }
        byte[] result = new byte[slen/2]; // Byte to String = 1:2 (2 hex chars per byte)
        for (int i=0; i < slen; i += 2)
            result[i/2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4) + Character.digit(hex.charAt(i+1), 16));

        return result;
    }

    /**
     * 字串轉成ASCII的Byte[]
     * @param data 來源字串
     * @return ASCII的Byte[]
     */
    static public byte[] stringToASCII(String data)
    {
        byte[] ascii = new byte[data.length()];
        // Each char keeps only its low 8 bits, so chars above 0xFF do not survive the cast.
        for (int i=0; i < data.length(); ++i)
            ascii[i] = (byte) data.charAt(i);

        return ascii;
    }

    /**
     * ASCII字元的byte[]視為16進制字串並轉成整數
     * @param bytes 來源byte[] 例如 byte[0x31,0x32]=>字串"12"=>0x12
     * @return 以16進制解析後的int
     */
    static public int BytesASCIItoInteger(byte[] bytes)
    {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < bytes.length; i++)
            sb.append(Character.toString((char)bytes[i]));
        // Throws NumberFormatException for empty input, non-hex bytes, or values above 0x7FFFFFFF.
        // {'1','2'} gives 0x12 = 18.
        return Integer.parseInt(sb.toString(), 16);
    }

    /**
     * 將兩個Byte的ASCII字元組合成一個Byte的原盤值
     * 例如 Bytes==>{'3','F'}轉換為{0x3F}
     * @param bytes 來源byte[]
     * @return 轉換成數值後的byte[]
     */
    static public byte[] TwoBytesASCIICombineOne(byte[] bytes)
    {
        byte[] evenBytes = null;
        // Padding goes at the end with the raw value 0x0F. That value falls outside both digit
        // ranges, so it is used as the low nibble as is: {'3'} gives {0x3F}. HexStringToByteArray
        // pads in front instead.
        if (bytes.length%2 == 1) {  //if not even, append 0x0F to even
            evenBytes = new byte[bytes.length+1];
            System.arraycopy(bytes, 0, evenBytes, 0, bytes.length);
            evenBytes[bytes.length] = 0x0F;
        } else {                    //have been even
            evenBytes = new byte[bytes.length];
            System.arraycopy(bytes, 0, evenBytes, 0, bytes.length);
        }

        byte[] result = new byte[evenBytes.length/2]; // 2 byte(0~F) => 1 byte(0x00~0xFF)
        for (int i=0; i < result.length; ++i) {
            int idx = 2*i;
            int h = evenBytes[idx];       // high byte (0~F)
            int l = evenBytes[idx+1];     // low  byte (0~F)
            // characters other than 0~9/A~F are used as their raw value
            if (h >= '0' && h <= '9') h = h - '0';
            else if (h >= 'A' && h <= 'F') h = (h - 'A') + 0x0A;
            if (l >= '0' && l <= '9') l = l - '0';
            else if (l >= 'A' && l <= 'F') l = (l - 'A') + 0x0A;
            // << binds tighter than |, so this is l | (h << 4).
            result[i] = (byte) (l | h << 4);
        }

        return result;
    }

    /**
     * byte 轉成 Unsigned_Byte 再轉成10進制
     * @param b byte 例如 0xB0
     * @return unsigned_integer
     */
    static public int UnsignedByteToInteger(byte b) { return b & 0xFF; }

}
