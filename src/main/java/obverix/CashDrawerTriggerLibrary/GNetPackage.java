/*
 * Builds, parses and reassembles frames of two serial protocols: GNet frames (STX, a code byte,
 * data, an optional two-hex-character checksum, CR) and GNet+ frames (SOH, address, code, a
 * one-byte data length, data, then a CRC-16 sent high byte first). The code/data constructors
 * build outgoing GNet frames, the address constructor builds GNet+ frames, and the byte-array
 * constructor wraps a received frame, checking the CRC at once for GNet+ but leaving the GNet
 * checksum to doGNetCheck. The receiver constructor creates an assembler instead, whose appendData
 * gathers incoming bytes into frames and hands each one to the listener as a new GNetPackage. The
 * two type flags decide which offsets the code and data accessors read; when neither is set they
 * return -1, null or false.
 */
package obverix.CashDrawerTriggerLibrary;

import obverix.CashDrawerTriggerLibrary.base.ProtocolPackage;

//GNet Protocol
public class GNetPackage implements ProtocolPackage{
    /**
     * Reply codes of GNet frames, compared with the byte after STX; any other code there makes
     * isEvent true.
     */
    public static final int GNET_CODE_ACK = 'A';
    public static final int GNET_CODE_NAK = 'N';

    private static final byte ASC_NUL = 0x00;
    /**
     * SOH starts a GNet+ frame, STX a GNet frame and CR ends a GNet frame; appendData and the
     * byte-array constructor pick the protocol from the first byte.
     */
    private static final byte ASC_SOH = 0x01;
    private static final byte ASC_STX = 0x02;
    private static final byte ASC_CR  = 0x0D;

    /**
     * Size of a GNet+ frame with no data: SOH, address, code, length byte and the two CRC bytes.
     */
    private static final int PACKAGE_HEADER_SIZE     = 6;

    /**
     * Offsets in a GNet+ frame. The CRC offsets 4 and 5 hold only when there is no data; otherwise
     * the CRC starts at PACKAGE_DATA plus the data length.
     */
    private static final int PACKAGE_HEADER          = 0;
    private static final int PACKAGE_ADDRESS         = 1;
    private static final int PACKAGE_CODE            = 2;
    private static final int PACKAGE_DATA_LENGTH     = 3;
    private static final int PACKAGE_DATA            = 4;
    private static final int PACKAGE_CRC16_HIGH      = 4;
    private static final int PACKAGE_CRC16_LOW       = 5;
    private static final int PACKAGE_CRC16_SIZE      = 2;

    /**
     * Offsets in a GNet frame (code at 1, data at 2), and in a GNet+ event, where the first data
     * byte at 4 is the event ID and the event data follows at 5.
     */
    private static final int PACKAGE_GNET_CODE       = 1;
    private static final int PACKAGE_GNET_DATA       = 2;
    private static final int PACKAGE_EVENT_ID        = 4;
    private static final int PACKAGE_EVENT_DATA      = 5;

    // GNet+ Ack/Nak/Event
    public static final int GNETPLUS_CODE_ACK      = 0x06;
    /**
     * GNet+ reply codes read at PACKAGE_CODE; both event codes make isEvent true.
     */
    public static final int GNETPLUS_CODE_NAK      = 0x15;
    public static final int GNETPLUS_CODE_EVENT_B  = 0x11;
    public static final int GNETPLUS_CODE_EVENT    = 0x12;

    /**
     * Each frame constructor sets at most one type flag. m_bIsChecked records that a check has run
     * or was not needed because the frame was built here, and m_bIsCheckError records a failed
     * check.
     */
    private boolean m_bIsGNetPackage 	 = false;
    private boolean m_bIsGNetPlusPackage = false;
    private boolean m_bIsChecked	 	 = false;
    private boolean m_bIsCheckError 	 = false;

    /**
     * Holds one whole frame, or in receiver mode the buffer in which appendData assembles the next
     * frame.
     */
    private byte[] m_bBuffer;

    /**
     * Builds a GNet+ frame; parameters must be at most 255 bytes for the one-byte length field to
     * match the data.
     */
    public GNetPackage(byte address, byte code, byte[] parameters) {
        int param_len = (parameters != null)? parameters.length: 0;
        m_bBuffer = new byte[PACKAGE_HEADER_SIZE+param_len];
        m_bBuffer[PACKAGE_HEADER]      = ASC_SOH;
        m_bBuffer[PACKAGE_ADDRESS]     = address;
        m_bBuffer[PACKAGE_CODE]        = code;
        m_bBuffer[PACKAGE_DATA_LENGTH] = (byte)param_len;

        if (param_len > 0) System.arraycopy(parameters, 0, m_bBuffer, PACKAGE_DATA, param_len);

        // The CRC covers address, code, length and data, from index 1 up to the CRC: with no
        // parameters the 6-byte buffer gives a CRC over bytes 1 to 3, stored high byte at 4 and
        // low byte at 5.
        int crc = gnetPlusCRC16(m_bBuffer, PACKAGE_HEADER+1, m_bBuffer.length-PACKAGE_HEADER-1-PACKAGE_CRC16_SIZE);
        m_bBuffer[PACKAGE_DATA+param_len] 	 = (byte)((crc>>8)&0xFF);
        m_bBuffer[PACKAGE_DATA+param_len+1] = (byte)(crc&0xFF);

        // A frame built here needs no later check, so doGNetCheck leaves it untouched and returns
        // false.
        m_bIsChecked 	    = true;
        m_bIsGNetPlusPackage = true;
    }

    public GNetPackage(byte code, String data, boolean bchecksum) {
        makeGNetPackage(code, data, bchecksum);
    }

    public GNetPackage(char code, String data, boolean bchecksum) {
        makeGNetPackage((byte)code, data, bchecksum);
    }

    /**
     *
     * GNet command (<STX>code data [checksum]<CR>)
     * @param code command code
     * @param data command data, may be null
     * @param bchecksum append a two-character checksum
     */
    private void makeGNetPackage(byte code, String data, boolean bchecksum)
    {
        int sum = 0;
        int datalen = (data != null)? data.length(): 0;

        StringBuffer sbuf = new StringBuffer();
        sbuf.append(String.format("%c%c", ASC_STX, code));

        if (datalen > 0)
            sbuf.append(data);

        // Two spaces reserve the checksum slots so their position is fixed before the characters
        // are computed.
        if (bchecksum) // checksum
            sbuf.append("  ");

        sbuf.append((char)ASC_CR);
        // getBytes uses the platform default charset, while the checksum position below is
        // computed from data.length(), so data is expected to be one byte per character.
        m_bBuffer = sbuf.toString().getBytes();

        if (bchecksum) {
            // Sums the code byte and every data byte (indices 1 to datalen+1) modulo 256; the loop
            // leaves i on the first reserved slot.
            int size = datalen + 2;
            int i = 1;
            while (i < size)
                sum = (sum + m_bBuffer[i++]) & 0xFF;
            // Each nibble becomes an uppercase hex digit: values below 10 get 0x30 ('0' to '9'),
            // others get 0x37 ('A' to 'F'). Example: code 'A' (0x41) and data "1" (0x31) sum to
            // 0x72, giving the characters '7' and '2'.
            m_bBuffer[i] = (byte) ((sum >> 4) & 0x0F);
            m_bBuffer[i + 1] = (byte) (sum & 0x0F);

            while (i < size + 2) {
                if (m_bBuffer[i] < 10)
                    m_bBuffer[i] |= 0x30;
                else
                    m_bBuffer[i] += 0x37;
                i++;
            }
            m_bIsChecked = true;
        }

        m_bIsGNetPackage = true;
    }

    /**
     * Bitwise CRC-16 taken least significant bit first: each byte is XORed into the low end, then
     * eight right shifts XOR in the polynomial whenever the bit shifted out is 1. The default
     * start value is 0xFFFF and the polynomial 0xA001; only the low 16 bits are returned.
     */
    private int gnetPlusCRC16(byte[] buf, int index, int length){
        return gnetPlusCRC16(buf, index, length, 0xFFFF, 0xA001);
    }

    private int gnetPlusCRC16(byte[] buf, int index, int length, int initial){
        return gnetPlusCRC16(buf, index, length, initial, 0xA001);
    }

    private int gnetPlusCRC16(byte[] buf, int index, int length, int initial, int polynomial){
        int crc = initial;
        for(int i=index; i < (index+length); ++i) {
            crc ^= buf[i]&0xFF;
            for (int j = 0; j < 8; ++j) {
                if ((crc&0x01)==0x01)
                    crc = (crc >> 1) ^ polynomial;
                else
                    crc = crc >> 1;
            }
        }
        return 0xFFFF&crc;
    }

    /**
     * Verifies a GNet checksum once: after the first call m_bIsChecked is set and later calls
     * return false, as do frames built here and received GNet+ frames. isCheckError keeps the
     * lasting result.
     */
    public boolean  doGNetCheck() {
        boolean result = false;
        if (!m_bIsChecked) {

            int len = m_bBuffer.length;
            // Starts as an error so frames of two bytes or fewer, and mismatches, stay marked
            // failed.
            m_bIsCheckError = true;
            if (len > 2) {
                int sum = 0;
                // Sums from the code byte up to, but not including, the last three bytes (two
                // checksum characters and CR). Example: STX 'A' '1' '7' '2' CR sums indices 1 and
                // 2 to 0x72 and parses '7','2' as 0x72, a match.
                int i = PACKAGE_GNET_CODE;

                while (i < len - 3) sum = (sum + m_bBuffer[i++]) & 0xFF;

                int checksum = 0;
                for (; i < len - 1; i++) {

                    checksum = (checksum << 4);
                    // non-hex characters are skipped
                    if (m_bBuffer[i] >= '0' && m_bBuffer[i] <= '9')
                        checksum |= (m_bBuffer[i] - '0');
                    else if (m_bBuffer[i] >= 'A' && m_bBuffer[i] <= 'F')
                        checksum |= (m_bBuffer[i] - 'A' + 0x0A);
                    else if (m_bBuffer[i] >= 'a' && m_bBuffer[i] <= 'f')
                        checksum |= (m_bBuffer[i] - 'a' + 0x0A);
                }
                if (sum == checksum) {
                    m_bIsCheckError = false;
                    result = true;
                }
            }
            m_bIsChecked = true;
        }
        return result;
    }

    public boolean isPackage() {
        return m_bIsGNetPackage | m_bIsGNetPlusPackage;
    }

    public  boolean isGNetPackage() {
        return m_bIsGNetPackage;
    }

    public  boolean isGNetPlusPackage() {
        return m_bIsGNetPlusPackage;
    }

    /**
     * Bytes come back sign-extended, so values 0x80 and above return negative; the same holds for
     * codes and event IDs.
     */
    public int getAddress() {
        return m_bIsGNetPlusPackage? m_bBuffer[PACKAGE_ADDRESS]: -1;
    }

    public  int getCode() {
        return m_bIsGNetPlusPackage? m_bBuffer[PACKAGE_CODE]        :
               m_bIsGNetPackage    ? m_bBuffer[PACKAGE_GNET_CODE]   : -1;
    }

    /**
     * Read without checking isEvent, so for a non-event GNet+ frame this returns whatever byte
     * sits at offset 4.
     */
    @Override
    public  int getEventID() {
        return m_bIsGNetPlusPackage? m_bBuffer[PACKAGE_EVENT_ID]: -1;
    }

    @Override
    public  int getCommandSet() {
        return getCode();
    }

    @Override
    public boolean isEvent() {
                    // For GNet, any code other than 'A' or 'N' counts as an event.
                    return m_bIsGNetPlusPackage? ( (m_bBuffer[PACKAGE_CODE]==GNETPLUS_CODE_EVENT) ||
                        (m_bBuffer[PACKAGE_CODE]==GNETPLUS_CODE_EVENT_B) ) :
                    m_bIsGNetPackage   ? ( (m_bBuffer[PACKAGE_GNET_CODE]!=GNET_CODE_ACK) &&
                        (m_bBuffer[PACKAGE_GNET_CODE]!=GNET_CODE_NAK) ) : false;
    }

    @Override
    public boolean isACK() {
        return m_bIsGNetPlusPackage? (m_bBuffer[PACKAGE_CODE]==GNETPLUS_CODE_ACK) :
                m_bIsGNetPackage    ? (m_bBuffer[PACKAGE_GNET_CODE]==GNET_CODE_ACK): false;
    }

    @Override
    public boolean isNAK() {
        return m_bIsGNetPlusPackage? (m_bBuffer[PACKAGE_CODE]==GNETPLUS_CODE_NAK) :
               m_bIsGNetPackage    ? (m_bBuffer[PACKAGE_GNET_CODE]==GNET_CODE_NAK) : false;
    }

    /**
     * For GNet+ the declared length byte is capped at the bytes present after the 6 framing bytes.
     * For GNet the count includes the code character: a valid checked frame STX 'A' '1' '7' '2' CR
     * gives 6 - 4 = 2. A received frame carrying a checksum has its two checksum characters
     * counted as data until doGNetCheck succeeds.
     */
    public int getLength() {
            if (m_bIsGNetPlusPackage) {

                int data_len = m_bBuffer[PACKAGE_DATA_LENGTH] & 0xFF;
                int rem_len = m_bBuffer.length - PACKAGE_HEADER_SIZE;
                if (rem_len < 0) rem_len = 0;
                if (data_len > rem_len) data_len = rem_len;// if real remain data is less then expected. set with remain length
                return data_len;
            }
            if (!m_bIsGNetPackage)
                return -1;
            int length = m_bBuffer.length;
            if (!m_bIsChecked || m_bIsCheckError)
                length -= 1 + 1;    // STX, CR
            else
                length -= 1 + 1 + 2;// STX, CR, checksum (2 chars)

            if (length < 0) length = 0;
            return length;
    }

    @Override
    public boolean isCheckError() {
        // True only after a check has run and failed; an unchecked frame reports false.
        return m_bIsChecked & m_bIsCheckError;
    }

    /**
     * GNet text starts at the code character because getLength counts it. For GNet+ events the
     * event ID byte is left out, so an event carrying only its ID returns null. The bytes are
     * decoded with the default charset.
     */
    public String getStringData() {
            String result = null;
            int length = getLength();
            if (length <= 0) return result;

            if (m_bIsGNetPlusPackage) {

                if (!isEvent())
                    result = new String(m_bBuffer, PACKAGE_DATA, length);
                else if (length > 1)
                    result = new String(m_bBuffer, PACKAGE_EVENT_DATA, length - 1);

            }else if (m_bIsGNetPackage)
                result = new String(m_bBuffer, PACKAGE_GNET_CODE, length);

            return result;
    }

    /**
     * Same slices as getStringData, copied into a new array.
     */
    public byte[] getBytesData() {

            byte[] result = null;
            int length = getLength();
            if (length <= 0) return result;

            if (m_bIsGNetPlusPackage) {

                if (!isEvent()) {

                    result = new byte[length];
                    System.arraycopy(m_bBuffer, PACKAGE_DATA, result, 0, length);

                } else if (length > 1) {

                    result = new byte[length - 1];
                    System.arraycopy(m_bBuffer, PACKAGE_EVENT_DATA, result, 0, length - 1);
                }

            } else if (m_bIsGNetPackage) {

                result = new byte[length];
                System.arraycopy(m_bBuffer, PACKAGE_GNET_CODE, result, 0, result.length);
            }

            return result;

    }

    /**
     * Returns -1 when getLength gives no data, which includes a frame of neither type.
     */
    public int getIntegerData() {
            int result = -1;
            int length = getLength();
            if (length <= 0)
                return result;
            result = 0;

            if (m_bIsGNetPlusPackage) {

                // Up to 4 data bytes are combined big-endian: {0x01, 0x02} gives 0x0102 = 258. An
                // event's ID byte is not part of the value.
                if ( isEvent() ) length -= 1;
                if ( length > 4 ) length = 4; // maximum 4 bytes

                if ( isEvent() ) {

                    for (int i = PACKAGE_EVENT_DATA; i < PACKAGE_EVENT_DATA + length; i++)
                        result = (result << 8) | (m_bBuffer[i] & 0xFF);

                } else {

                    for (int i = PACKAGE_DATA; i < PACKAGE_DATA + length; i++)
                        result = (result << 8) | (m_bBuffer[i] & 0xFF);
                }

            } else if ( m_bIsGNetPackage ) {

                // Reads up to 8 hex chars from index 2 and stops at the first non-hex char, so
                // "1F" gives 31. Eight digits can reach the sign bit: FFFFFFFF gives -1, the same
                // as the no-data result. The length counts the code char, which is not data.
                length -= 1;
                if ( length > 8 ) length = 8; // maximum 8 bytes

                for (int i = PACKAGE_GNET_DATA; i < PACKAGE_GNET_DATA + length; i++) {

                    result = result << 4;

                    if (m_bBuffer[i] >= '0' && m_bBuffer[i] <= '9')
                        result = result | (m_bBuffer[i] - '0');
                    else if (m_bBuffer[i] >= 'A' && m_bBuffer[i] <= 'F')
                        result = result | ((m_bBuffer[i] - 'A') + 10);
                    else if (m_bBuffer[i] >= 'a' && m_bBuffer[i] <= 'f')
                        result = result | ((m_bBuffer[i] - 'a') + 10);
                    else
                        break;

                }
            }

            return result;
    }

    /**
     * Receiver-mode input, ignored unless a listener was given. A frame may arrive split across
     * any number of calls; each completed frame goes to the listener as a new GNetPackage holding
     * its own copy, called on this thread while the lock is held.
     */
    public synchronized void appendData(byte[] dataBytes) {
         if (m_oOnPackage != null) {

            int len = (dataBytes != null) ? dataBytes.length : 0;
            long tick = System.currentTimeMillis(); // 1000=1s 500=0.5s
            long gap = StrictMath.abs(tick - m_lReceiveTimeout);

            // A pause of more than 100 ms since the previous call drops any partial frame; abs
            // also covers the clock moving backward.
            if (gap > 100) { // reset when the gap exceeds 100 ms
                m_bBuffer[0] = 0;
                m_iRxBufferCount = 0;
            }
            m_lReceiveTimeout = tick;

            for (int i = 0; i < len; ++i) {

                // When full, the buffer is shifted so the next SOH or STX after index 0 becomes
                // the start; with none found everything is dropped.
                if (m_iRxBufferCount >= m_bBuffer.length) {
                    int p = 1;
                    while (p < m_iRxBufferCount)
                        if (m_bBuffer[p] == ASC_SOH || m_bBuffer[p] == ASC_STX) {
                            m_iRxBufferCount -= p;
                            for(int j=0;j<m_iRxBufferCount;++j) m_bBuffer[j]=m_bBuffer[j+p];
                            break;
                        }else
                            p++;
                    if (m_iRxBufferCount >= m_bBuffer.length) {// can't find new start token when buffer is full then clean
                        m_bBuffer[0] = 0;
                        m_iRxBufferCount = 0;
                    }
                }

                // Bytes before a start token are dropped. After a completed frame the count and
                // byte 0 are cleared, so only SOH or STX starts the next frame.
                if (m_bBuffer[0] != 0) {

                    m_bBuffer[m_iRxBufferCount] = dataBytes[i];
                    m_iRxBufferCount++;

                    if (m_bBuffer[0] == ASC_SOH) {

                        // The first test keeps the length byte at index 3 from being read before
                        // this frame has filled it. A length byte of 2 completes the frame at 8
                        // bytes: SOH, address, code, length, two data bytes and two CRC bytes.
                        if (m_iRxBufferCount >= PACKAGE_HEADER_SIZE && m_iRxBufferCount >= PACKAGE_HEADER_SIZE + (m_bBuffer[PACKAGE_DATA_LENGTH] & 0xFF)) {
                            m_oOnPackage.onPackage(new GNetPackage(m_bBuffer, 0, m_iRxBufferCount));
                            m_bBuffer[0] = 0;
                            m_iRxBufferCount = 0;
                        }

                    } else if ((m_bBuffer[0] == ASC_STX) && (dataBytes[i] == ASC_CR)) {

                        // The first CR after STX ends a GNet frame, even when it appears inside
                        // the data.
                        m_oOnPackage.onPackage(new GNetPackage(m_bBuffer, 0, m_iRxBufferCount));
                        m_bBuffer[0] = 0;
                        m_iRxBufferCount = 0;
                    }

                } else if (dataBytes[i] == ASC_SOH) {

                    m_bBuffer[0] = ASC_SOH;
                    m_iRxBufferCount = 1;

                } else if (dataBytes[i] == ASC_STX) {

                    m_bBuffer[0] = ASC_STX;
                    m_iRxBufferCount = 1;
                }
            }
        }
    }

    /**
     * Receives each frame completed by appendData.
     */
    public interface IOnPackageListener{
        void onPackage(GNetPackage p);
        }
    /**
     * Creates a receiver with a buffer of at least 262 bytes; the receive time starts now, so the
     * first call's gap is measured from construction. This object's own accessors read the
     * assembly buffer with no type flag set, so they return -1, null or false.
     */
    public GNetPackage(int recvSize, IOnPackageListener onPackageListener){
        m_lReceiveTimeout = System.currentTimeMillis();
        m_bBuffer = new byte[(recvSize < 262) ? 262:recvSize];
        m_oOnPackage = onPackageListener;
        }
    /**
     * Bytes held of the partial frame; m_bBuffer[0] == 0 means no frame has started.
     */
    private int m_iRxBufferCount = 0;
    private IOnPackageListener m_oOnPackage = null;
    /**
     * Time in milliseconds of the last appendData call.
     */
    private long m_lReceiveTimeout = 0;

    /**
     * Wraps a received frame by copying count bytes from offset. For SOH frames the CRC over bytes
     * 1 to count-3 is compared with the last two bytes, high first; a GNet checksum is left to
     * doGNetCheck. count <= 0, a first byte other than SOH or STX, or any exception such as a
     * range outside dataBytes leaves no type flag set, and the first and last cases also leave
     * m_bBuffer null.
     */
    public GNetPackage(byte[] dataBytes, int offset,int count) {
        m_bBuffer = null;
        try {
            if (count>0) {
                m_bBuffer = new byte[count];
                System.arraycopy(dataBytes, offset, m_bBuffer, 0, count);
                if (dataBytes[0] == ASC_SOH) {
                    int crc = gnetPlusCRC16(m_bBuffer, PACKAGE_HEADER + 1, m_bBuffer.length - PACKAGE_HEADER - 1 - PACKAGE_CRC16_SIZE);
                    if (crc != ((toInteger(m_bBuffer[m_bBuffer.length - 2]) << 8) | toInteger(m_bBuffer[m_bBuffer.length - 1])))
                        m_bIsCheckError = true;
                    m_bIsChecked = true;
                    m_bIsGNetPlusPackage = true;
                } else if (dataBytes[0] == ASC_STX) {
                    m_bIsGNetPackage = true;
                }
            }
        }catch(Exception e){
                m_bBuffer = null;
        }
    }

    /**
     * Returns a copy of the buffer, so callers cannot change this frame through it; null when
     * there is no buffer.
     */
    @Override
    public byte[] toBytes() {
        byte[] result = null;
        if (m_bBuffer != null) {
            result = new byte[m_bBuffer.length];
            System.arraycopy(m_bBuffer, 0, result, 0, m_bBuffer.length);
        }
        return result;
    }

    @Override
    public byte[] getParameters() { return getBytesData(); }

    /**
     * len is capped at b.length and a null array gives an empty string; masking each nibble keeps
     * negative bytes in range. Example: {0x0A, (byte)0xFF} with " " gives "0A FF".
     */
    public static String BytesToHexString(byte[] b, int len, String spliteStr) {
                             char[] hexCode = "0123456789ABCDEF".toCharArray();
                             StringBuffer out = new StringBuffer();
                             if (b == null)
                                 len = 0;
                             else if (len > b.length)
                                 len = b.length;
                             byte c;
                             for (int l = 0; l < len; l++) {
                                 c = b[l];
                                 if (l > 0 && spliteStr != null)
                                     out.append(spliteStr);  // 分隔符號
                                 out.append(hexCode[(c >> 4) & 0xF]);  //轉大寫
                                 out.append(hexCode[c & 0xF]);       //轉大寫
                             }
                             return out.toString();
                             }

    /**
     * Unsigned value of a byte, 0 to 255, used to rebuild the received CRC.
     */
    private static final int toInteger(byte b){ return b&0xFF; }

                    }
