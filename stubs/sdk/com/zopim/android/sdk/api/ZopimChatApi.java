// Stand-in for the Zopim chat SDK (Zendesk Chat v1: not served here; its chat server cannot be had).
package com.zopim.android.sdk.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zopim.android.sdk.data.DataSource;

/**
 * The one chat session of the device: it runs while its data source holds chat items. Once
 * resumed, a session that gets no new chat items for the settings' sessionTimeout ends and sends
 * "chat.action.TIMEOUT" by LocalBroadcastManager; each update of the chat items starts the wait anew.
 */
public class ZopimChatApi {

    private static final DataSource DATA_SOURCE = new DataSource();
    private static final Handler HANDLER = new Handler(Looper.getMainLooper());
    private static Context context;

    private static final Runnable TIMEOUT = () -> {
        DATA_SOURCE.clearChatItems();
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("chat.action.TIMEOUT"));
    };

    static {
        DATA_SOURCE.addChatLogObserver(chatItems -> waitForTimeout());
    }

    private static void waitForTimeout() {
        HANDLER.removeCallbacks(TIMEOUT);
        if (context != null && ZopimChat.getSettings() != null) {
            HANDLER.postDelayed(TIMEOUT, ZopimChat.getSettings().sessionTimeout);
        }
    }

    private static final Chat CHAT = new Chat() {
        @Override
        public boolean hasEnded() {
            return DATA_SOURCE.getChatItems().isEmpty();
        }

        @Override
        public void endChat() {
            DATA_SOURCE.clearChatItems();
        }
    };

    public static Chat resume(Activity activity) {
        context = activity.getApplicationContext();
        waitForTimeout();
        return CHAT;
    }

    public static DataSource getDataSource() {
        return DATA_SOURCE;
    }
}
