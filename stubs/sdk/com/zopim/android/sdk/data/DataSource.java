// Stand-in for the Zopim chat SDK (Zendesk Chat v1: not served here; its chat server cannot be had).
package com.zopim.android.sdk.data;

import com.zopim.android.sdk.data.observers.AccountObserver;
import com.zopim.android.sdk.data.observers.AgentsObserver;
import com.zopim.android.sdk.data.observers.ChatLogObserver;
import com.zopim.android.sdk.data.observers.ConnectionObserver;
import com.zopim.android.sdk.data.observers.FileSendingObserver;
import com.zopim.android.sdk.model.Connection;
import com.zopim.android.sdk.model.items.RowItem;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.TreeMap;

/** Hands what the chat server sends (chat items, the connection) to the observers registered with it. */
public class DataSource {

    private final Set<Object> observers = new LinkedHashSet<>();
    private TreeMap<String, RowItem> chatItems = new TreeMap<>();

    public TreeMap<String, RowItem> getChatItems() {
        return chatItems;
    }

    public void clearChatItems() {
        chatItems = new TreeMap<>();
    }

    /** What the server sends when the chat log changes: the whole log, keyed in time order. */
    public void updateChatItems(TreeMap<String, RowItem> items) {
        chatItems = items;
        for (Object observer : new ArrayList<>(observers)) {
            if (observer instanceof ChatLogObserver) {
                ((ChatLogObserver) observer).update(items);
            }
        }
    }

    public void updateConnection(Connection connection) {
        for (Object observer : new ArrayList<>(observers)) {
            if (observer instanceof ConnectionObserver) {
                ((ConnectionObserver) observer).update(connection);
            }
        }
    }

    public void addConnectionObserver(ConnectionObserver observer) {
        observers.add(observer);
    }

    public void deleteConnectionObserver(ConnectionObserver observer) {
        observers.remove(observer);
    }

    public void addChatLogObserver(ChatLogObserver observer) {
        observers.add(observer);
    }

    public void deleteChatLogObserver(ChatLogObserver observer) {
        observers.remove(observer);
    }

    /**
     * Agents, file-sending and account observers are kept but never called in this stub, which has
     * no update for them; the real SDK calls them as the server sends agent, file and account
     * data.
     */
    public void addAgentsObserver(AgentsObserver observer) {
        observers.add(observer);
    }

    public void deleteAgentsObserver(AgentsObserver observer) {
        observers.remove(observer);
    }

    public void addFileSendingObserver(FileSendingObserver observer) {
        observers.add(observer);
    }

    public void deleteFileSendingObserver(FileSendingObserver observer) {
        observers.remove(observer);
    }

    public void addAccountObserver(AccountObserver observer) {
        observers.add(observer);
    }

    public void deleteAccountObserver(AccountObserver observer) {
        observers.remove(observer);
    }
}
