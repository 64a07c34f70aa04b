// Stand-in for the Zendesk Chat SDK v2 (not served here; its chat server cannot be had).
package zendesk.chat;

/** The chat engine that the messaging screen runs. */
public class ChatEngine {

    public static ChatEngine engine() {
        return new ChatEngine();
    }
}
