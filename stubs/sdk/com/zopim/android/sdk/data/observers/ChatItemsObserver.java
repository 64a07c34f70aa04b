// Stand-in for the Zopim chat SDK (Zendesk Chat v1: not served here; its chat server cannot be had).
package com.zopim.android.sdk.data.observers;

import android.content.Context;

import com.zopim.android.sdk.model.items.RowItem;

import java.util.TreeMap;

/** A chat log observer that hands on the log's items. */
public abstract class ChatItemsObserver implements ChatLogObserver {

    public ChatItemsObserver(Context context) {
    }

    @Override
    public void update(TreeMap<String, RowItem> chatItems) {
        updateChatItems(chatItems);
    }

    protected abstract void updateChatItems(TreeMap<String, RowItem> chatItems);
}
