/*
 * Holds GNet protocol constants: register addresses as two-character strings, one-letter command
 * codes, and a Result table covering device error codes and library-side errors. Result is looked
 * up either by numeric value or by two characters read from a reply, and unknown input falls back
 * to UNDEFINE.
 */
package obverix.CashDrawerTriggerLibrary.base.command;

import obverix.CashDrawerTriggerLibrary.base.exceptions.Error;

public class GNetEnums {
    public enum Address {
        SENSOR_TYPE("00"),
        SENSOR("01"),
        REMIND_TIMEOUT("02"),
        ALARM("03"),
        ALARM_TIMEOUT("04");

        private String mValue;

        Address(String value) {
            mValue = value;
        }

        public String getValue() {
            return mValue;
        }
    }

    public enum CommandSet {
        /**
         * 登入進入讀寫狀態(送入管理密碼)
         */
        LOG_IN('L'),
        /**
         * 設定管理密碼
         */
        SET_SUPERVISOR_PASSWORD('P'),
        /**
         * 登出回到唯讀狀態
         */
        LOG_OUT('O'),
        /**
         * 讀取EEPROM
         */
        GET_EEPROM('B'),
        /**
         * 設定EEPROM
         */
        SET_EEPROM('C'),
        /**
         * 更新新設定為現行設定
         */
        UPDATE_NEW_SETTING_FORM_EEPROM('R'),
        /**
         * 設定後立即讀取EEPROM
         */
        SET_GET_EEPROM('Q'),
        /**
         * 查詢裝置
         */
        POLLING_DEVICE('D'),
        /**
         * 取得Firmware版本
         */
        GET_FIRMWARE_VERSION('F'),
        /**
         * READ STATUS
         */
        GET_STATUS('J'),
        /**
         * DEVICE CONTROL
         */
        CONTROL_DEVICE('K'),
        /**
         * 設定裝置的時間
         */
        SET_UNIX_TIMESTAMP('S'),
        /**
         * 取得裝置的時間
         */
        GET_UNIT_TIMESTAMP('T');

        char value;

        CommandSet(char value) {
            this.value = value;
        }

        public char getValue() {
            return value;
        }

        /**
         * The byte widens to int and is compared with each letter in declaration order; no match,
         * including any negative byte, returns null.
         */
        public static CommandSet getCommandSet(byte value) {
            for (CommandSet e : CommandSet.values()) {
                if (e.getValue() == value) {
                    return e;
                }
            }
            return null;
        }
    }

    public enum Result {
        /**
         * The first four constants take their value and message from Error; the protocol codes
         * after them use two uppercase hex digits as the message, which getError(byte[]) matches
         * against reply text.
         */
        ERR_REPLY_TIMEOUT(Error.ERR_REPLY_TIMEOUT.getValue(), Error.ERR_REPLY_TIMEOUT.getMessage()),
        ERR_REPLY_INVALID_ERROR_CODE(Error.ERR_REPLY_INVALID_ERROR_CODE.getValue(), Error.ERR_REPLY_INVALID_ERROR_CODE.getMessage()),
        ERR_INVALID_LENGTH(Error.ERR_INVALID_LENGTH.getValue(), Error.ERR_INVALID_LENGTH.getMessage()),
        ERR_REPLY_INVALID_PARAMETER(Error.ERR_REPLY_INVALID_PARAMETER.getValue(), Error.ERR_REPLY_INVALID_PARAMETER.getMessage()),
        //s_error_tabel
        ACCESS_LEVEL_ERROR(0X00, "00"),             //1:00 存取層級錯誤
        PACKAGE_ERROR(0X01, "01"),                //2:01 傳送封包錯誤
        PASSWORD_ERROR(0X02, "02"),               //3:02 密碼錯誤
        ILLEGAL_COMMAND(0X03, "03"),                        //4:03 非法的命令
        ILLEGAL_DATA(0X04, "04"),                           //5:04 非法的資料
        REGISTER_NUMBER_IS_OUT_OF_RANGE(0X05, "05"),  //6:05 暫存器編號超過範圍
        RECORD_NUMBER_IS_OUT_OF_RANGE(0X06, "06"),    //7:06 寫入紀錄超過範圍
        CHECK_SUM_ERROR(0X07, "07"),                        //8:07 Check Sum(CRC) 錯誤
        RECORD_US_NOT_EMPTY(0X08, "08"),//9:08 紀錄不是空的(寫入紀錄編號不等於暫存器編號)
        SYSTEM_ERROR(0X09, "09"),               //10:09 內部(系統)錯誤
        ILLEGAL_OPERATE(0X0A, "0A"),            //11:0A 非法操作
        RECORD_WRITE_ERROR(0X0B, "0B"),         //12:0B 寫入設定資料錯誤
        UNDEFINE(65535, "zz");

        private final static String TAG = GNetEnums.class.getSimpleName();

        private int mValue;
        private String mMessage;

        Result(int value, String message) {
            this.mValue = value;
            this.mMessage = message;
        }

        /**
         * Linear search in declaration order, so if two constants share a value the earlier one
         * wins; no match returns UNDEFINE.
         */
        public static Result getError(int value) {
            for (Result e : Result.values()) {
                if (e.mValue == value) {
                    return e;
                }
            }
            return UNDEFINE;
        }

        public static Result getError(byte[] bytes) {
            // Reads the two characters at offsets 1 and 2 with the platform charset, so bytes
            // needs at least three entries or the String constructor throws. Example: offsets 1
            // and 2 holding '0' and '2' give "02", which matches PASSWORD_ERROR.
            String error = new String(bytes, 1, 2);
            for (Result e : Result.values()) {
                if (e.mMessage.equals(error)) {
                    return e;
                }
            }
            return UNDEFINE;
        }
    }
}
