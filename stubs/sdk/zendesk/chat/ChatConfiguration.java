// Stand-in for the Zendesk Chat SDK v2 (not served here; its chat server cannot be had).
package zendesk.chat;

/** How the messaging screen runs the chat: which pre-chat fields it asks for, and the transcript. */
public class ChatConfiguration {

    PreChatFormFieldStatus nameFieldStatus;
    PreChatFormFieldStatus emailFieldStatus;
    PreChatFormFieldStatus phoneFieldStatus;
    boolean preChatFormEnabled;
    boolean transcriptEnabled;

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {

        private final ChatConfiguration configuration = new ChatConfiguration();

        public Builder withNameFieldStatus(PreChatFormFieldStatus status) {
            configuration.nameFieldStatus = status;
            return this;
        }

        public Builder withEmailFieldStatus(PreChatFormFieldStatus status) {
            configuration.emailFieldStatus = status;
            return this;
        }

        public Builder withPhoneFieldStatus(PreChatFormFieldStatus status) {
            configuration.phoneFieldStatus = status;
            return this;
        }

        public Builder withPreChatFormEnabled(boolean enabled) {
            configuration.preChatFormEnabled = enabled;
            return this;
        }

        public Builder withTranscriptEnabled(boolean enabled) {
            configuration.transcriptEnabled = enabled;
            return this;
        }

        public ChatConfiguration build() {
            return configuration;
        }
    }
}
