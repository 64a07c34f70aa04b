// Stand-in for the Zopim chat SDK (Zendesk Chat v1: not served here; its chat server cannot be had).
package com.zopim.android.sdk.api;

import com.zopim.android.sdk.model.VisitorInfo;
import com.zopim.android.sdk.prechat.EmailTranscript;
import com.zopim.android.sdk.prechat.PreChatForm;

/** The chat's settings: init(key) starts them, and the chained calls fill them in. */
public class ZopimChat {

    private static ZopimChat settings;
    private static VisitorInfo visitorInfo;

    private final String accountKey;
    /**
     * The pre-chat form, file-sending and transcript settings are only stored, as no code here
     * reads them back, whereas the real SDK applies them to its chat screen.
     */
    private PreChatForm preChatForm;
    private boolean fileSending;
    long sessionTimeout;
    private String department;
    private EmailTranscript emailTranscript;

    private ZopimChat(String accountKey) {
        this.accountKey = accountKey;
    }

    public static ZopimChat init(String accountKey) {
        settings = new ZopimChat(accountKey);
        return settings;
    }

    public static void setVisitorInfo(VisitorInfo info) {
        visitorInfo = info;
    }

    public static ZopimChat getSettings() {
        return settings;
    }

    public static VisitorInfo getVisitorInfo() {
        return visitorInfo;
    }

    public String getAccountKey() {
        return accountKey;
    }

    public String getDepartment() {
        return department;
    }

    public ZopimChat preChatForm(PreChatForm preChatForm) {
        this.preChatForm = preChatForm;
        return this;
    }

    public ZopimChat fileSending(boolean fileSending) {
        this.fileSending = fileSending;
        return this;
    }

    public ZopimChat sessionTimeout(long sessionTimeout) {
        this.sessionTimeout = sessionTimeout;
        return this;
    }

    public ZopimChat department(String department) {
        this.department = department;
        return this;
    }

    public ZopimChat emailTranscript(EmailTranscript emailTranscript) {
        this.emailTranscript = emailTranscript;
        return this;
    }
}
