/*
 * Holds one app-wide broadcast receiver. Once connected, it picks up every message the message
 * service broadcasts and passes its id, type and content to whichever callback is currently set.
 * Connecting registers the receiver on the given application context, and disconnecting
 * unregisters it. Both calls are synchronized and guarded by a flag, so repeated calls register or
 * unregister only once. A recreated cashier screen swaps in a new callback with setCallback and
 * keeps the same receiver.
 */
package com.ixsalia.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.ixsalia.db.sync.DeviceIdHelper;
import com.ixsalia.util.message.request.LqkRequestMessageService;

/**
 * 本设备的消息通道：接通后接收消息服务（LqkRequestMessageService）拉取到的每条消息，交给设置的回调。
 * 整个应用只有一个接收者，收银界面重建时只换回调。
 */
final class ChannelMessageHolder {

    static final Receiver receiver = new Receiver();

    private ChannelMessageHolder() {
    }

    interface Callback {
        void onMessage(long id, String type, String content);
    }

    static final class Receiver extends BroadcastReceiver implements DeviceIdHelper.SyncResultListener {
        /**
         * Volatile because it may be set on a different thread from the one delivering broadcasts.
         * While it is null, incoming messages are dropped.
         */
        private volatile Callback callback;
        private boolean connected;

        void setCallback(Callback callback) {
            this.callback = callback;
        }

        @Override
        public synchronized void onConnected(Context appContext) {
            // The flag keeps registration to one, and onDisconnected relies on it because
            // unregistering a receiver that is not registered throws.
            if (connected) {
                return;
            }
            IntentFilter filter = new IntentFilter(LqkRequestMessageService.ACTION_MESSAGE_RECEIVED);
            // From Android 13 the receiver is registered as not exported, so broadcasts from other
            // apps cannot reach it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                appContext.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                appContext.registerReceiver(this, filter);
            }
            connected = true;
        }

        @Override
        public synchronized void onDisconnected(Context appContext) {
            if (!connected) {
                return;
            }
            appContext.unregisterReceiver(this);
            connected = false;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // The callback is read once into a local, so a concurrent setCallback(null) cannot
            // clear it between the null check and the call.
            Callback current = callback;
            if (current == null) {
                return;
            }
            current.onMessage(intent.getLongExtra("id", -1L), intent.getStringExtra("type"), intent.getStringExtra("content"));
        }
    }
}
