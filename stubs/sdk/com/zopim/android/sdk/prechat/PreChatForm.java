// Stand-in for the Zopim chat SDK (Zendesk Chat v1: not served here; its chat server cannot be had).
package com.zopim.android.sdk.prechat;

/** Which fields the pre-chat form asks for, and how. */
public class PreChatForm {

    public enum Field {
        REQUIRED_EDITABLE
    }

    Field name;
    Field email;
    Field phoneNumber;
    Field message;

    public static class Builder {

        private final PreChatForm form = new PreChatForm();

        public Builder name(Field field) {
            form.name = field;
            return this;
        }

        public Builder email(Field field) {
            form.email = field;
            return this;
        }

        public Builder phoneNumber(Field field) {
            form.phoneNumber = field;
            return this;
        }

        public Builder message(Field field) {
            form.message = field;
            return this;
        }

        public PreChatForm build() {
            return form;
        }
    }
}
