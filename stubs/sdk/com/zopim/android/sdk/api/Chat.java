// Stand-in for the Zopim chat SDK (Zendesk Chat v1: not served here; its chat server cannot be had).
package com.zopim.android.sdk.api;

public interface Chat extends ChatApi {
}
