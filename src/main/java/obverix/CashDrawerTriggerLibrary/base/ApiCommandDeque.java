/*
 * Groups the commands of one API call, tagged with an API name and channel id, into a thread-safe
 * deque that a consumer drains in insertion order with peek and poll. Commands are gathered on the
 * Builder, and build hands the Builder's own deque to the new instance without copying it, so
 * several builds from one Builder share one deque.
 */
package obverix.CashDrawerTriggerLibrary.base;

import obverix.CashDrawerTriggerLibrary.base.command.BaseCommand;

import java.util.Deque;
import java.util.concurrent.ConcurrentLinkedDeque;

public class ApiCommandDeque {
    private String mApiName;
    private String mChannelId;
    private Deque<BaseCommand> mBaseCommands;

    public ApiCommandDeque(Builder builder) {
        mApiName = builder.mApiName;
        mChannelId = builder.mChannelId;
        mBaseCommands = builder.mBaseCommands;
    }

    public String getApiName() {
        return mApiName;
    }

    public String getChannelId() {
        return mChannelId;
    }

    public Deque<BaseCommand> getBaseCommands() {
        return mBaseCommands;
    }

    public BaseCommand peek() {
        return mBaseCommands.peek();
    }

    /**
     * Removes and returns the head, or null once the deque is empty; peek returns the same head
     * without removing it.
     */
    public BaseCommand poll() {
        return mBaseCommands.poll();
    }

    public int size() {
        return mBaseCommands.size();
    }

    public static class Builder {
        private String mApiName;
        private String mChannelId;
        private Deque<BaseCommand> mBaseCommands;

        public Builder() {
            mBaseCommands = new ConcurrentLinkedDeque<>();
        }

        public Builder setApiName(String apiName) {
            mApiName = apiName;
            return this;
        }

        public Builder setChannelId(String channelId) {
            mChannelId = channelId;
            return this;
        }

        public Builder addCommand(BaseCommand baseCommand) {
            mBaseCommands.add(baseCommand);
            return this;
        }

        /**
         * Appends all commands in the given deque's iteration order.
         */
        public <T extends BaseCommand> Builder addCommands(Deque<T> baseCommand) {
            mBaseCommands.addAll(baseCommand);
            return this;
        }

        public ApiCommandDeque build() {
            return new ApiCommandDeque(this);
        }
    }
}
