// Stand-in for the Zendesk Chat SDK v2 (not served here; its chat server cannot be had).
package zendesk.chat;

import android.content.Context;

/** The chat client: keeps the account key and the providers' configuration it is given. */
public enum Chat {
    INSTANCE;

    private String accountKey;
    private Providers providers;
    private ChatProvidersConfiguration chatProvidersConfiguration;

    public void init(Context context, String accountKey, String applicationId) {
        this.accountKey = accountKey;
        this.providers = new Providers();
    }

    /** Null until init, as no provider exists before the client knows its account. */
    public Providers providers() {
        return providers;
    }

    public void setChatProvidersConfiguration(ChatProvidersConfiguration chatProvidersConfiguration) {
        this.chatProvidersConfiguration = chatProvidersConfiguration;
    }

    public String getAccountKey() {
        return accountKey;
    }

    public ChatProvidersConfiguration getChatProvidersConfiguration() {
        return chatProvidersConfiguration;
    }
}
