/*
 * Opens a Zendesk chat screen for the user described in a launching Intent. start copies the user
 * fields from the extras and, when a root directory is given, loads the chat key and department
 * from it. It then always calls initChat, which initialises Chat, registers the push token, sets
 * the visitor data and department, and shows MessagingActivity. The account key and push token
 * live in static fields of ZendeskUtil, and FireBaseService.onNewToken writes the token. The chat
 * therefore uses whatever values those fields hold at the moment of the call.
 */
package com.dorrotec.sim3g.suportdats.service;

import android.content.Context;
import android.content.Intent;

import com.dorrotec.sim3g.suportdats.util.ZendeskUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import zendesk.chat.Chat;
import zendesk.chat.ChatConfiguration;
import zendesk.chat.ChatEngine;
import zendesk.chat.ChatProvidersConfiguration;
import zendesk.chat.PreChatFormFieldStatus;
import zendesk.chat.PushNotificationsProvider;
import zendesk.chat.VisitorInfo;
import zendesk.messaging.MessagingActivity;

public class ChatService {

    private static final String TAG = "WSSUPPORT";

    private String nome = null;
    private String login = null;
    private String email = null;
    private String telefone = null;
    private String version = null;
    private String cliente = null;
    private String rootDir = null;
    private String departamento = null;
    private String syncUrl = null;

    public ChatService() {
    }

    public void start(Intent intent, Context context) {

        // The user fields are read only when the name extra is present; without it they keep their
        // previous values, which are null on a new instance.
        if (intent != null && intent.getExtras() != null && intent.getExtras().getString(ZendeskUtil.SIM3GNOME) != null) {
            this.nome = intent.getExtras().getString(ZendeskUtil.SIM3GNOME);
            this.email = intent.getExtras().getString(ZendeskUtil.SIM3GEMAIL);
            this.login = intent.getExtras().getString(ZendeskUtil.SIM3GLOGIN);
            this.telefone = intent.getExtras().getString(ZendeskUtil.SIM3GTELEFONE);
            this.version = intent.getExtras().getString(ZendeskUtil.SIM3GVERSION);
            this.cliente = intent.getExtras().getString(ZendeskUtil.SIM3GCLIENTE);
            this.syncUrl = intent.getExtras().getString(ZendeskUtil.SIM3SYNCURL);
        }

        // The chat key goes into a static field, so it stays in effect for later starts that carry
        // no directory extra.
        if (intent != null && intent.getExtras() != null && intent.getExtras().getString(ZendeskUtil.SIM3GTANIUSFILEDIR) != null) {
            this.rootDir = intent.getExtras().getString(ZendeskUtil.SIM3GTANIUSFILEDIR);
            ZendeskUtil.ACCOUNT_KEY = ZendeskUtil.getChatKey(new File(this.rootDir));
            this.departamento = ZendeskUtil.getDepartamento(new File(this.rootDir));
        }
        initChat(context);
    }

    private void initChat(Context context) {

        // Chat is initialised with whatever ACCOUNT_KEY holds at this point, which may be a value
        // left by an earlier call.
        Chat.INSTANCE.init(context, ZendeskUtil.ACCOUNT_KEY, context.getApplicationContext().getPackageName());

        PushNotificationsProvider provider = Chat.INSTANCE.providers().pushNotificationsProvider();
        if (provider != null) {
            provider.registerPushToken(ZendeskUtil.TOKEN_FIREBASE);
        }

        // The pre-chat form requires name, email and phone and is prefilled from the visitor info
        // below; null fields are passed to that builder as empty strings.
        ChatConfiguration chatConfiguration = ChatConfiguration.builder()
                .withNameFieldStatus(PreChatFormFieldStatus.REQUIRED)
                .withEmailFieldStatus(PreChatFormFieldStatus.REQUIRED)
                .withPhoneFieldStatus(PreChatFormFieldStatus.REQUIRED)
                .withPreChatFormEnabled(true)
                .withTranscriptEnabled(false)
                .build();

        VisitorInfo visitorInfo = VisitorInfo.builder()
                .withName(this.nome == null ? "" : this.nome)
                .withEmail(this.email == null ? "" : this.email)
                .withPhoneNumber(this.telefone == null ? "" : this.telefone)
                .build();

        // The department is null here when start received no directory extra.
        ChatProvidersConfiguration chatProvidersConfiguration = ChatProvidersConfiguration.builder()
                .withVisitorInfo(visitorInfo)
                .withDepartment(this.departamento).build();
        Chat.INSTANCE.setChatProvidersConfiguration(chatProvidersConfiguration);

        MessagingActivity.builder()
                .withEngines(ChatEngine.engine())
                .show(context, chatConfiguration);
    }

    private String nowToString() {
        return new SimpleDateFormat("dd/MM/yyyy HH:mm").format(new Date());
    }
}
