// Stand-in for the Zopim chat SDK (Zendesk Chat v1: not served here; its chat server cannot be had).
package com.zopim.android.sdk.api;

import android.app.Activity;

import com.zopim.android.sdk.data.DataSource;

/** The one chat session of the device: it runs while its data source holds chat items. */
public class ZopimChatApi {

    private static final DataSource DATA_SOURCE = new DataSource();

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
        return CHAT;
    }

    public static DataSource getDataSource() {
        return DATA_SOURCE;
    }
}
