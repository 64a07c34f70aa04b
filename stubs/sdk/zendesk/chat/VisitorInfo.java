// Stand-in for the Zendesk Chat SDK v2 (not served here; its chat server cannot be had).
package zendesk.chat;

public class VisitorInfo {

    private String name;
    private String email;
    private String phoneNumber;

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {

        private final VisitorInfo visitorInfo = new VisitorInfo();

        public Builder withName(String name) {
            visitorInfo.name = name;
            return this;
        }

        public Builder withEmail(String email) {
            visitorInfo.email = email;
            return this;
        }

        public Builder withPhoneNumber(String phoneNumber) {
            visitorInfo.phoneNumber = phoneNumber;
            return this;
        }

        public VisitorInfo build() {
            return visitorInfo;
        }
    }
}
