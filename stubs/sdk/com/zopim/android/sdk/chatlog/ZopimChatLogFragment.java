// Stand-in for the Zopim chat SDK (Zendesk Chat v1: not served here; its chat server cannot be had).
package com.zopim.android.sdk.chatlog;

import com.zopim.android.sdk.prechat.ZopimChatFragment;

/** The chat screen of a chat already under way, with its log. */
public class ZopimChatLogFragment extends ZopimChatFragment {
}
