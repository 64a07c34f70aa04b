// Stand-in for the Zopim chat SDK (Zendesk Chat v1: not served here; its chat server cannot be had).
package com.zopim.android.sdk.prechat;

import com.zopim.android.sdk.api.Chat;

public interface ChatListener {

    void onChatLoaded(Chat chat);

    void onChatInitialized();

    void onChatEnded();
}
