// Stand-in for the Zendesk Chat SDK v2 (not served here; its chat server cannot be had).
package zendesk.chat;

/** The visitor and the department that a new chat is opened for. */
public class ChatProvidersConfiguration {

    private VisitorInfo visitorInfo;
    private String department;

    public VisitorInfo getVisitorInfo() {
        return visitorInfo;
    }

    public String getDepartment() {
        return department;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {

        private final ChatProvidersConfiguration configuration = new ChatProvidersConfiguration();

        public Builder withVisitorInfo(VisitorInfo visitorInfo) {
            configuration.visitorInfo = visitorInfo;
            return this;
        }

        public Builder withDepartment(String department) {
            configuration.department = department;
            return this;
        }

        public ChatProvidersConfiguration build() {
            return configuration;
        }
    }
}
