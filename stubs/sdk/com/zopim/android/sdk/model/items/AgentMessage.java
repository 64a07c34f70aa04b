// Stand-in for the Zopim chat SDK (Zendesk Chat v1: not served here; its chat server cannot be had).
package com.zopim.android.sdk.model.items;

public class AgentMessage extends RowItem {

    private final String displayName;
    private final String message;
    private final String avatarUri;

    public AgentMessage(String displayName, String message, String avatarUri) {
        super(Type.AGENT_MESSAGE);
        this.displayName = displayName;
        this.message = message;
        this.avatarUri = avatarUri;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getMessage() {
        return message;
    }

    public String getAvatarUri() {
        return avatarUri;
    }
}
