/*
 * Base for one request-reply command: the subclass supplies the outgoing bytes and parses replies,
 * while this class runs a reply timeout and passes results to registered listeners. toBytes must
 * be called to send, which arms the timeout; a later parseAckReply or parseNakReply cancels it and
 * notifies success or failure listeners. If neither arrives within getReplyTimeout milliseconds,
 * failure listeners receive the timeout error on the main thread.
 */
package obverix.CashDrawerTriggerLibrary.base.command;

import android.os.Handler;
import android.os.Looper;

import obverix.CashDrawerTriggerLibrary.base.exceptions.Error;
import obverix.CashDrawerTriggerLibrary.base.exceptions.ErrorParameterException;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseCommand<T, E> {
    /**
     * Each command owns its Handler, so clearing all its callbacks cancels only this command's
     * pending timeout.
     */
    protected final Handler mHandler = new Handler(Looper.getMainLooper());
    protected List<OnSuccessListener<T>> mOnSuccessListeners = new ArrayList<>();
    protected List<OnFailureListener<E>> mOnFailureListeners = new ArrayList<>();

    public BaseCommand() {
    }

    /**
     * 加入成功case
     *
     * @param listener
     */
    public void addOnSuccessListener(OnSuccessListener<T> listener) {
        mOnSuccessListeners.add(listener);
    }

    /**
     * 加入失敗case
     *
     * @param listener
     */
    public void addOnFailureListener(OnFailureListener<E> listener) {
        mOnFailureListeners.add(listener);
    }

    public boolean removeOnFailureListener(OnFailureListener listener) {
        return mOnFailureListeners.remove(listener);
    }

    public boolean removeOnSuccessListener(OnSuccessListener listener) {
        return mOnSuccessListeners.remove(listener);
    }

    /**
     * 清除所有失敗case
     */
    public void clearOnFailureListener() {
        mOnFailureListeners.clear();
    }

    /**
     * 清除所有成功case
     */
    public void clearOnSuccessListener() {
        mOnSuccessListeners.clear();
    }

    /**
     * 取得要發給CDT的byte[]，並開始逾時計時
     *
     * @return
     */
    public byte[] toBytes() {
        // Every call posts another timeout; the first reply clears all of them together.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                parseNakReply(Error.ERR_REPLY_TIMEOUT.getValue(), Error.ERR_REPLY_TIMEOUT.getMessage());
            }
        }, getReplyTimeout());
        return onGetBytes();
    }

    /**
     * 解析ACK回應，子類別如有需要可額外override
     *
     * @param bytes
     */
    public void parseAckReply(byte[] bytes) {
        // The timeout is cancelled before notifying, so listeners are not also called with a
        // timeout later.
        mHandler.removeCallbacksAndMessages(null);
        try {
            T returnValue = onParseAckReply(bytes);
            for (OnSuccessListener<T> listener : mOnSuccessListeners) {
                listener.onSuccess(returnValue);
            }
        } catch (ErrorParameterException e) {
            // A reply the subclass cannot parse reaches the failure listeners as an
            // invalid-parameter error, not as a success.
            parseNakReply(Error.ERR_REPLY_INVALID_PARAMETER.getValue(), e.getMessage());
        }
    }

    /**
     * 解析NAK回應，子類別如有需要可額外override
     *
     * @param bytes
     */
    public void parseNakReply(byte[] bytes) {
        mHandler.removeCallbacksAndMessages(null);
        for (OnFailureListener<E> listener : mOnFailureListeners) {
            // The error code is derived from the reply bytes and passed, with its message, to
            // every failure listener.
            listener.onFailure(onGetErrorCode(bytes), onGetErrorMessage(onGetErrorCode(bytes)));
        }
    }

    protected void parseNakReply(int errorCode, String errorMessage) {
        mHandler.removeCallbacksAndMessages(null);
        for (OnFailureListener<E> listener : mOnFailureListeners) {
            listener.onFailure(onGetErrorCode(errorCode), errorMessage);
        }
    }

    protected int getReplyTimeout() {
        // Milliseconds until the timeout fires; subclasses may override it.
        return 5000;
    }

    abstract protected byte[] onGetBytes();

    abstract protected T onParseAckReply(byte[] bytes) throws ErrorParameterException;

    abstract protected E onGetErrorCode(byte[] bytes);

    abstract protected E onGetErrorCode(int value);

    abstract protected String onGetErrorMessage(E error);

    public interface OnFailureListener<E> {
        void onFailure(E error, String message);
    }

    public interface OnSuccessListener<T> {
        void onSuccess(T data);
    }
}
