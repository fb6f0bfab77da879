/*
 * Sends queued command deques one command at a time on a background thread, waiting for each reply
 * before sending the next. The add method hooks success and failure listeners onto every command,
 * then queues the deque. The thread takes a deque, hands its head command's bytes to the listener,
 * and waits on SEND_LOCK. The parseCommand method passes ACK and NAK replies to that head command.
 * Success polls the head and wakes the thread for the next command, while failure drops the rest
 * of the deque. The start method must run first, because add ignores deques while no live thread
 * exists.
 */
package obverix.CashDrawerTriggerLibrary.base.controller;

import obverix.CashDrawerTriggerLibrary.base.ApiCommandDeque;
import obverix.CashDrawerTriggerLibrary.base.ProtocolPackage;
import obverix.CashDrawerTriggerLibrary.base.command.BaseCommand;
import obverix.CashDrawerTriggerLibrary.base.tools.GLog;

import java.util.concurrent.LinkedBlockingQueue;

public class SyncProtocolController extends BaseProtocolController {
    private String TAG = SyncProtocolController.class.getSimpleName();

    /**
     * The send thread waits on this lock after each send, and notifyToSend notifies it.
     */
    private final Object SEND_LOCK = new Object();
    private Thread mSendQueue;
    private LinkedBlockingQueue<ApiCommandDeque> mWaitToSendApiQueue = new LinkedBlockingQueue<>();
    /**
     * Written by the send thread and by failure handling, and read by other threads, so readers
     * take a local copy first.
     */
    private ApiCommandDeque mCurrentApi;

    private synchronized void notifyReplySuccess() {
        notifyToSend();
    }

    /**
     * Dropping the deque makes the send thread take the next queued deque instead of retrying.
     */
    private synchronized void notifyReplyFailed() {
        mCurrentApi = null;
        notifyToSend();
    }

    /**
     * Does nothing once the thread has ended or been interrupted, so replies that arrive after
     * stop wake nothing.
     */
    private void notifyToSend() {
        if (isSendQueueAlive()) {
            ApiCommandDeque currentApi = mCurrentApi;
            if (currentApi != null) {
                currentApi.poll();
            }
            // Wake the send thread even when the current api was dropped.
            synchronized (SEND_LOCK) {
                SEND_LOCK.notify();
            }
        }
    }

    @Override
    public synchronized void add(ApiCommandDeque apiCommandDeque) {
        if(isSendQueueAlive()) {
            // Each command reports its reply outcome back here, which drives the send loop
            // forward.
            for (BaseCommand baseCommand : apiCommandDeque.getBaseCommands()) {
                baseCommand.addOnFailureListener((error, message) -> notifyReplyFailed());
                baseCommand.addOnSuccessListener(data -> notifyReplySuccess());
            }
            // The queue is unbounded, so add never blocks the caller.
            mWaitToSendApiQueue.add(apiCommandDeque);
        }
    }

    @Override
    public synchronized void start() {
        initSendQueue();
    }

    @Override
    public synchronized void stop() {
        shutDownSendQueue();
        // Only the head command, which is the one awaiting a reply, loses its listeners.
        if (mCurrentApi != null && mCurrentApi.peek() != null) {
            mCurrentApi.peek().clearOnFailureListener();
            mCurrentApi.peek().clearOnSuccessListener();
        }
    }

    @Override
    public void parseCommand(ProtocolPackage pkg) {
        ApiCommandDeque currentApi = mCurrentApi;
        if (currentApi != null) {
            BaseCommand baseCommand = currentApi.peek();
            if(baseCommand != null) {
                // Any package that is neither ACK nor NAK is logged and ignored.
                if (pkg.isACK()) {
                    baseCommand.parseAckReply(pkg.getParameters());
                } else if (pkg.isNAK()) {
                    baseCommand.parseNakReply(pkg.getParameters());
                } else {
                    GLog.e(TAG, "Received Non Ack, Nak or Event Package.");
                }
            } else {
                GLog.e(TAG, " Didn't send any command but a reply is received! Or, this reply is received after a timeout!");
            }
        }
    }

    @Override
    public void setOnNotifyToSendListener(BaseProtocolController.OnNotifyToSendListener onNotifyToSendListener) {
        mOnNotifyToSendListener = onNotifyToSendListener;
    }

    private void initSendQueue() {
        // Interrupts any earlier thread first and waits for its cleanup, so calling start again
        // restarts the loop and the old thread cannot clear the new one's queue.
        shutDownSendQueue();
        if (mSendQueue != null) {
            try {
                mSendQueue.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        mSendQueue = new Thread(() -> {
            try {
                while (!mSendQueue.isInterrupted()) {
                    // A new deque is taken only after a failure or after success polls empty the
                    // current one. For example, a three-command deque is sent three times, and the
                    // fourth pass calls take, which blocks until add queues more.
                    if (mCurrentApi == null || mCurrentApi.size() == 0) {
                        mCurrentApi = mWaitToSendApiQueue.take();
                    }
                    synchronized (SEND_LOCK) {
                        sendCommand();
                        GLog.v(TAG, "sendQueData: start waiting");
                        // The wait releases SEND_LOCK until notifyToSend wakes the thread.
                        SEND_LOCK.wait();
                    }
                }
            } catch (InterruptedException e) {
                GLog.v(TAG, "Stop sending the data in Queue! interrupt");
            } finally {
                GLog.v(TAG, "run: send queue break!");
                // Deques still pending are discarded when the thread stops.
                mWaitToSendApiQueue.clear();
                mCurrentApi = null;
            }
        });

        GLog.v(TAG, "initSendQueue: ");
        mSendQueue.start();
    }

    private void shutDownSendQueue() {
        if (isSendQueueAlive()) {
            mSendQueue.interrupt();
        }
    }

    private void sendCommand() {
        if (mOnNotifyToSendListener != null) {
            BaseCommand baseCommand = mCurrentApi.peek();
            mOnNotifyToSendListener.onNotifyToSend(baseCommand.toBytes(), mCurrentApi.getChannelId());
        }
    }

    private boolean isSendQueueAlive() {
        if (mSendQueue == null) {
            return false;
        }
        // Alive means a thread was started, has not ended and has not been interrupted.
        return mSendQueue.isAlive() && !mSendQueue.isInterrupted();
    }
}
