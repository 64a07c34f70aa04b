// Stand-in for the Zopim chat SDK (Zendesk Chat v1: not served here; its chat server cannot be had).
package com.zopim.android.sdk.widget;

/** The floating chat widget; no widget is shown here, so there is nothing to disable. */
public class ChatWidgetService {

    public static void disable() {
    }
}
