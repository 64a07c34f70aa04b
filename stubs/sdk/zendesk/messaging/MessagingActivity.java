// Stand-in for the Zendesk Messaging SDK's MessagingActivity (not served here; its chat server cannot be had).
package zendesk.messaging;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import zendesk.chat.ChatConfiguration;
import zendesk.chat.ChatEngine;

/** The messaging screen: a plain, empty screen, as no chat server answers here. */
public class MessagingActivity extends Activity {

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {

        public Builder withEngines(ChatEngine... engines) {
            return this;
        }

        public void show(Context context, ChatConfiguration... configurations) {
            Intent intent = new Intent(context, MessagingActivity.class);
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        }
    }
}
