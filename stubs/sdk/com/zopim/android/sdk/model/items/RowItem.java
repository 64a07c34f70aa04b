// Stand-in for the Zopim chat SDK (Zendesk Chat v1: not served here; its chat server cannot be had).
package com.zopim.android.sdk.model.items;

/** One item of the chat log. */
public class RowItem {

    public enum Type {
        VISITOR_MESSAGE, AGENT_MESSAGE
    }

    private final Type type;

    public RowItem(Type type) {
        this.type = type;
    }

    public Type getType() {
        return type;
    }
}
