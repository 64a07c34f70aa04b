// Stand-in for the Zendesk Chat SDK v2 (not served here; its chat server cannot be had).
package zendesk.chat;

public enum PreChatFormFieldStatus {
    REQUIRED
}
