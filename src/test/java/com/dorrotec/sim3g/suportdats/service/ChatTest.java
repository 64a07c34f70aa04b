/*
 * Covers the support chat under Robolectric: MainActivity's chat button, which reads an encrypted
 * key file from the host app and opens Zendesk messaging. It also covers ChatActivity, the Zopim
 * chat screen with its ChatService, and FireBaseService's push messages. The Zopim chat items and
 * ZendeskUtil.TOKEN_FIREBASE are static, so setUp clears the items and each test sets the token it
 * relies on. Service tests fake the running task and feed chat items to raise notifications, then
 * advance the main looper's clock to reach the timeout.
 */
package com.dorrotec.sim3g.suportdats.service;

import static com.dorrotec.sim3g.suportdats.HostApp.answer;
import static com.dorrotec.sim3g.suportdats.HostApp.dialogMessage;
import static com.dorrotec.sim3g.suportdats.HostApp.idle;
import static com.dorrotec.sim3g.suportdats.HostApp.string;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.dorrotec.sim3g.suportdats.HostApp;
import com.dorrotec.sim3g.suportdats.R;
import com.dorrotec.sim3g.suportdats.activity.ChatActivity;
import com.dorrotec.sim3g.suportdats.activity.MainActivity;
import com.dorrotec.sim3g.suportdats.util.Encrypt;
import com.dorrotec.sim3g.suportdats.util.ZendeskUtil;
import com.google.firebase.messaging.RemoteMessage;
import com.zopim.android.sdk.api.ZopimChat;
import com.zopim.android.sdk.api.ZopimChatApi;
import com.zopim.android.sdk.model.items.AgentMessage;
import com.zopim.android.sdk.model.items.RowItem;
import com.zopim.android.sdk.prechat.ZopimChatFragment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.TreeMap;

import zendesk.chat.Chat;
import zendesk.messaging.MessagingActivity;

/** The support chat, the legacy chat screen and its service, and push messages. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Context app;
    private File keyFile;

    @Before
    public void setUp() throws Exception {
        HostApp.install();
        app = RuntimeEnvironment.getApplication();
        // Chat items persist across tests in the static data source, so they are cleared first.
        ZopimChatApi.getDataSource().clearChatItems();
        keyFile = folder.newFile("chave.spt");
        // The key file holds '#'-separated fields encrypted with Encrypt. The tests expect the
        // third field as the account key and the fourth as the department.
        Files.write(keyFile.toPath(), Encrypt.encrypt("ACME#x#CHAVE123#Suporte").getBytes());
    }

    private Intent user() {
        return new Intent().putExtra("sim3g.usuario.nome", "Joao").putExtra("sim3g.usuario.email", "joao@acme")
                .putExtra("sim3g.usuario.telefone", "3599").putExtra("sim3g.usuario.login", "joao")
                .putExtra("sim3g.version", "5.2").putExtra("sim3g.cliente", "ACME");
    }

    @Test
    public void supportChatReadsTheKeyFileAndOpensMessaging() {
        // Set before the chat opens because it must come back as the push token.
        ZendeskUtil.TOKEN_FIREBASE = "token-fcm";
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        shadowOf(main).getNextStartedActivityForResult();
        main.findViewById(R.id.btnChat).performClick();

        // The chat button's request uses code 13. The answer carries the key file Uri and the user
        // extras.
        assertEquals(13, answer(main, Activity.RESULT_OK, user().setData(Uri.fromFile(keyFile))).requestCode);

        // The key file is copied to TEMP/FILES/tanius.spt in the external files folder.
        assertTrue(new File(main.getExternalFilesDir("TEMP"), "FILES/tanius.spt").exists());
        assertEquals("CHAVE123", Chat.INSTANCE.getAccountKey());
        assertEquals("Suporte", Chat.INSTANCE.getChatProvidersConfiguration().getDepartment());
        zendesk.chat.VisitorInfo visitor = Chat.INSTANCE.getChatProvidersConfiguration().getVisitorInfo();
        // Visitor name, email and phone come from the user extras.
        assertEquals("Joao joao@acme 3599", visitor.getName() + " " + visitor.getEmail() + " " + visitor.getPhoneNumber());
        assertEquals("token-fcm", Chat.INSTANCE.providers().pushNotificationsProvider().getPushToken());
        // Messaging opens and MainActivity finishes.
        assertEquals(MessagingActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void openChatExtraRequestsTheKeyAtOnceAndAFailureIsShown() {
        // SIM3GOPENCHAT makes the first request the chat-key one, with code 13, instead of the key
        // check.
        Intent open = new Intent(app, MainActivity.class).putExtra(ZendeskUtil.SIM3GOPENCHAT, true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, open).setup().get();

        assertEquals(13, answer(main, Activity.RESULT_CANCELED, null).requestCode);
        // A refused key shows that the chat is not released.
        assertEquals(string(R.string.chat_nao_liberado), dialogMessage());

        main.findViewById(R.id.btnChat).performClick();
        // A Uri to a file that does not exist gives a toast rather than a dialog.
        answer(main, Activity.RESULT_OK, user().setData(Uri.fromFile(new File(folder.getRoot(), "sem.spt"))));
        assertEquals(string(R.string.nao_foi_possivel_recuperar), ShadowToast.getTextOfLatestToast());
    }

    private ActivityController<ChatActivity> openChatActivity() {
        // ChatActivity receives the key file path directly, with no request to the host app.
        Intent intent = user().setClass(app, ChatActivity.class).putExtra(ZendeskUtil.SIM3GTANIUSFILEDIR, keyFile.getPath());
        ActivityController<ChatActivity> controller = Robolectric.buildActivity(ChatActivity.class, intent).setup();
        idle();
        return controller;
    }

    @Test
    public void legacyChatScreenInitsTheChatAndEndsItWhenLeftUnused() {
        ActivityController<ChatActivity> controller = openChatActivity();
        ChatActivity chat = controller.get();

        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        assertNotNull(notifications.getNotificationChannel("ID_CHANNEL_WSSUPPORT"));
        assertEquals("CHAVE123", ZopimChat.getSettings().getAccountKey());
        assertEquals("Suporte", ZopimChat.getSettings().getDepartment());
        com.zopim.android.sdk.model.VisitorInfo visitor = ZopimChat.getVisitorInfo();
        assertEquals("Joao joao@acme 3599", visitor.getName() + " " + visitor.getEmail() + " " + visitor.getPhoneNumber());
        assertTrue(visitor.getNote(), visitor.getNote().endsWith("\nLogin: joao\nVersão: 5.2\nCliente: ACME\n"));
        // The visitor note ends with login, version and client lines built from the extras, and
        // the chat fragment is added.
        assertNotNull(chat.getSupportFragmentManager().findFragmentByTag(ZopimChatFragment.class.getName()));
        assertEquals(com.dorrotec.sim3g.suportdats.service.chat.ChatService.class.getName(),
                shadowOf(chat).getNextStartedService().getComponent().getClassName());

        // With no conversation started, stopping the screen finishes it and stops ChatService.
        controller.pause().stop();
        assertTrue(chat.isFinishing());
        assertEquals(com.dorrotec.sim3g.suportdats.service.chat.ChatService.class.getName(),
                shadowOf(chat).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void chatServiceReportsTheConversationNotifiesAgentMessagesAndTimesOut() {
        ActivityController<ChatActivity> screen = openChatActivity();
        // The service is built from the intent the screen started and then given its first start
        // command.
        ServiceController<com.dorrotec.sim3g.suportdats.service.chat.ChatService> controller = Robolectric
                .buildService(com.dorrotec.sim3g.suportdats.service.chat.ChatService.class,
                        shadowOf(screen.get()).getNextStartedService())
                .create().startCommand(0, 1);
        com.dorrotec.sim3g.suportdats.service.chat.ChatService service = controller.get();
        // It runs in the foreground under notification id 2.
        assertEquals(2, shadowOf(service).getLastForegroundNotificationId());

        agentMessageWithMainOnTop();

        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        Notification message = shadowOf(notifications).getNotification("chat", 1);
        // The title is the new-message text followed by the agent's name, and a large icon is
        // expected too.
        assertEquals(string(R.string.chat_nova_mensagem) + "Ana", message.extras.getString(Notification.EXTRA_TITLE));
        assertNotNull(message.getLargeIcon());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        screen.pause().stop();
        // Once a visitor message exists, stopping the screen does not finish it.
        assertFalse("a started conversation keeps the screen", screen.get().isFinishing());

        // Four idle hours reach the timeout. The chat notification becomes the timeout one, and
        // the service stops itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(4));
        assertEquals(string(R.string.chat_notificacao_timeout_titulo),
                shadowOf(notifications).getNotification("chat", 1).extras.getString(Notification.EXTRA_TITLE));
        assertTrue(shadowOf(service).isStoppedBySelf());
        controller.destroy();
    }

    private void agentMessageWithMainOnTop() {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app, MainActivity.class);
        shadowOf(app.getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(task));
        TreeMap<String, RowItem> items = new TreeMap<>();
        // Adds a visitor message, then an agent message, in key order.
        items.put("1", new RowItem(RowItem.Type.VISITOR_MESSAGE));
        items.put("2", new AgentMessage("Ana", "Bom dia", "http://localhost:1/avatar.png"));
        // Updating the data source notifies observers such as ChatService.
        ZopimChatApi.getDataSource().updateChatItems(items);
    }

    @Test
    public void chatServiceStartedTwiceDoesNothingOnceDestroyed() {
        Intent start = new Intent(app, com.dorrotec.sim3g.suportdats.service.chat.ChatService.class);
        Robolectric.buildService(com.dorrotec.sim3g.suportdats.service.chat.ChatService.class, start)
                .create().startCommand(0, 1).startCommand(0, 2).destroy();

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // After destroy, no broadcasts are sent, even after three idle seconds.
        assertEquals(0, shadowOf((Application) app).getBroadcastIntents().size());
        agentMessageWithMainOnTop();
        // An agent message after destroy gives no notification, so the service no longer reacts to
        // chat items.
        assertNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification("chat", 1));
    }

    @Test
    public void pushMessageNotifiesAndItsTapOpensTheChat() {
        FireBaseService fcm = Robolectric.buildService(FireBaseService.class).create().get();
        // A new token is stored in the static ZendeskUtil.TOKEN_FIREBASE.
        fcm.onNewToken("novo-token");
        assertEquals("novo-token", ZendeskUtil.TOKEN_FIREBASE);

        Bundle data = new Bundle();
        // The gcm.notification.* keys make the bundle a notification message with a title and a
        // body.
        data.putString("gcm.notification.title", "Suporte");
        data.putString("gcm.notification.body", "Sua resposta chegou");
        fcm.onMessageReceived(new RemoteMessage(data));

        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        Notification notification = shadowOf(notifications).getNotification(4444);
        assertNotNull(notifications.getNotificationChannel(notification.getChannelId()));
        assertEquals("Sua resposta chegou", notification.extras.getString(Notification.EXTRA_TEXT));
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        // The tap opens MainActivity with notificacao set, which requests the chat key at once
        // with code 13.
        assertTrue(tap.getBooleanExtra("notificacao", false));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        assertEquals(13, shadowOf(main).getNextStartedActivityForResult().requestCode);

        // A message without a title falls back to the app name.
        fcm.onMessageReceived(new RemoteMessage(new Bundle()));
        assertEquals(string(R.string.app_name),
                shadowOf(notifications).getNotification(4444).extras.getString(Notification.EXTRA_TITLE));
    }
}
