package obverix.CashDrawerTriggerLibrary.base.exceptions;

/**
 * This is a enum that contains the error code and error message.
 */

public enum Error {
    /**
     * Codes are negative, counting down from -1. getValue returns the code and getMessage returns
     * the matching text.
     */
    ERR_REPLY_TIMEOUT(-1, "The device didn't reply command in a period"),
    ERR_REPLY_INVALID_ERROR_CODE(-2, "The reply error code is invalid."),
    ERR_INVALID_LENGTH(-3, "The length of reply is invalid."),
    ERR_REPLY_INVALID_PARAMETER(-4, "The reply parameter data in command is invalid.");

    private int mValue;
    private String mMessage;

    Error(int value, String message) {
        mValue = value;
        mMessage = message;
    }

    /**
     * @return The error code in this error.
     */
    public int getValue() {
        return mValue;
    }

    /**
     * @return The error message in this error.
     */
    public String getMessage() {
        return mMessage;
    }
}
