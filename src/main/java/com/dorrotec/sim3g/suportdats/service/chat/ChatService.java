/*
 * Runs the chat in the foreground with an ongoing notification and watches the Zopim data source
 * through observers. When the latest chat item is an agent message and ChatActivity is not the
 * current screen, it posts a message notification. After each start, it broadcasts once per second
 * whether a conversation has started; the chat-log observer sets iniciouConversa, and the
 * repeating runnable consumes it and stops after one true report. A local "chat.action.TIMEOUT"
 * broadcast posts a timeout notification and stops the service, and onDestroy removes the
 * observers.
 */
package com.dorrotec.sim3g.suportdats.service.chat;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dorrotec.sim3g.suportdats.R;
import com.dorrotec.sim3g.suportdats.activity.ChatActivity;
import com.dorrotec.sim3g.suportdats.util.NotificationUtil;
import com.zopim.android.sdk.api.ZopimChatApi;
import com.zopim.android.sdk.data.observers.AccountObserver;
import com.zopim.android.sdk.data.observers.AgentsObserver;
import com.zopim.android.sdk.data.observers.ChatItemsObserver;
import com.zopim.android.sdk.data.observers.ChatLogObserver;
import com.zopim.android.sdk.data.observers.ConnectionObserver;
import com.zopim.android.sdk.data.observers.FileSendingObserver;
import com.zopim.android.sdk.model.Account;
import com.zopim.android.sdk.model.Agent;
import com.zopim.android.sdk.model.Connection;
import com.zopim.android.sdk.model.FileSending;
import com.zopim.android.sdk.model.items.AgentMessage;
import com.zopim.android.sdk.model.items.RowItem;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class ChatService extends Service {

    private static final String TAG = "ChatService";

    /**
     * Returned by onBind; LocalBinder.getService gives binders this instance.
     */
    private final IBinder binder = new LocalBinder();
    /**
     * Avatar bitmaps keyed by URL; only successful downloads are stored, and entries are never
     * removed.
     */
    private HashMap<String, Bitmap> avatarAtendentes =  new HashMap<String,Bitmap>();
    public static final String BROADCAST_ACTION = "com.dorrotec.sim3g.suportdats.broadcast.startchat";
    
    /**
     * Created along with the service, so it posts to the looper of the thread that constructed it.
     */
    private final Handler handler = new Handler();
    /**
     * One intent, created in onCreate and reused; each send overwrites its "isTrue" extra.
     */
    Intent broadcastIntent;
    /**
     * Set true by the chat-log observer when the chat has items; sendBroadcastInfo clears it after
     * broadcasting it once.
     */
    private boolean iniciouConversa = false;
    

    private Runnable sendBroadcastInfoThread = new Runnable() {
        public void run() {
            boolean iniciou = sendBroadcastInfo();
            // Re-posts itself for one second later, then cancels that post if this tick reported
            // true. For example, ticks that broadcast false, false and true stop after the third.
            handler.postDelayed(this, 1000);
            // Caso uma conversa seja iniciada cancelar repeticao do thread que informa a activity sobre isso
            if (iniciou) {
                handler.removeCallbacks(sendBroadcastInfoThread);
            }
        }
    };

    private boolean sendBroadcastInfo() {
    	// Returns the value from before the reset, so each time the flag is set it yields exactly
    	// one true broadcast.
    	boolean retorno = iniciouConversa;
        broadcastIntent.putExtra( "isTrue", iniciouConversa );
        sendBroadcast( broadcastIntent );
		if (iniciouConversa){
			iniciouConversa = false;
		}
		return retorno;
    }

    @Override
    /**
     * Executado na primeira vez em que o service for criado
     */
    public void onCreate(){
        super.onCreate();
        
        // Built here so it exists before onStartCommand schedules the first tick.
        broadcastIntent = new Intent( BROADCAST_ACTION );
    }

    /**
     * Stays null until addChatObservers runs; onStartCommand uses that to register the observers
     * only once.
     */
    ChatLogObserver chatLogObserver = null;
    //Observando o componente de conexão
    ConnectionObserver connectionObserver = new ConnectionObserver(){

        @Override
        public void update(Connection connection) {
            // Only logs the connection status.
            Connection.Status status = connection.getStatus();
            Log.i(TAG, "--------------------");
            Log.i(TAG, "Chat Connection Status: " + status.toString());
            Log.i(TAG, "--------------------");
        }
    };
    /**
     * Has no behavior but is added and deleted along with the other observers.
     */
    AgentsObserver agentsObserver = new AgentsObserver() {
        @Override
        public void update(Map<String, Agent> map) {
        }
    };

    private ChatTimeoutReceiver chatTimeoutReceiver = new ChatTimeoutReceiver();
    /**
     * Registered through LocalBroadcastManager in addChatObservers, so only in-process broadcasts
     * reach it.
     */
    public class ChatTimeoutReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent!=null && "chat.action.TIMEOUT".equals(intent.getAction())) {                
                Log.i(TAG, "Ocorreu Timeout no Chat");

                NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NotificationUtil.ID_CHANNEL)
                    .setSmallIcon(R.drawable.ic_support_ws)
                    .setLargeIcon(NotificationUtil.createIcon(getApplicationContext(), R.drawable.ic_support_ws, 128, 128))
                    .setContentTitle( getMsg(R.string.chat_notificacao_timeout_titulo) )
                    .setOngoing(false)
                    .setAutoCancel(true)
                    .setSound(NotificationUtil.getDefaultAlarmSound())
                    .setTicker( getMsg(R.string.chat_notificacao_timeout_mensagem) )
                    .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                    .setContentText( getMsg(R.string.chat_notificacao_timeout_mensagem) );     
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    builder.setPriority(Notification.PRIORITY_HIGH);
                }

                NotificationManager notifyMngr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // Uses the same tag and id as the agent-message notification, so it replaces any
                // message notification still showing.
                notifyMngr.notify("chat", NotificationUtil.ID_CHAT_MESSAGE_NOTIFICATION, builder.build());

                // Stopping leads to onDestroy, which cancels the broadcast loop and removes the
                // observers.
                stopSelf();
            }
        }
    };

    FileSendingObserver fileSendingObserver = new FileSendingObserver() {
        @Override
        public void update(FileSending fileSending) {
        }
    };

    AccountObserver accountObserver = new AccountObserver() {
        @Override
        public void update(Account account) {
        }
    };


    /** Observando se houve alteração na lista de messagens */
    private void observerUpdateChatItems(TreeMap<String, RowItem> chatItems){
        Context ctx = getApplicationContext();

        // Nao emitir a notificacao caso esteja no ChatActivity
        if (ChatActivity.class.getName().equals(NotificationUtil.getActivityAtual(ctx))) {
            return;
        }

        // Only the entry with the greatest key is examined; an empty map posts nothing.
        if (!chatItems.isEmpty()) {
            //Recuperando o último evento do chat
            String key = chatItems.lastKey();
            RowItem item = chatItems.get(key);

            // Compares the item type by its string form.
            if ("AGENT_MESSAGE".equals(item.getType().toString())) {
                AgentMessage atendenteMsg = (AgentMessage) item;

                Intent notificacaoIntent = new Intent(getApplicationContext(), ChatActivity.class);
                // This action makes ChatActivity skip initChat when it is opened from the
                // notification.
                notificacaoIntent.setAction(NotificationUtil.ACTION_CHAT_MESSAGE_NOTIFICATION);
                
                // With request code 0 and FLAG_UPDATE_CURRENT, each message reuses the same
                // PendingIntent and updates its extras rather than adding a new one.
                PendingIntent notificacaoPendingIntent = PendingIntent.getActivity(ctx, 
                                                                                    0, notificacaoIntent,
                                                                                    PendingIntent.FLAG_UPDATE_CURRENT);

                // Each URL is downloaded the first time only; later messages from the same agent
                // take the bitmap from the cache.
                Bitmap imgAvatarAtendente = getAvatarAtendente( atendenteMsg.getAvatarUri() );
                Uri notificationSound = NotificationUtil.getDefaultAlarmSound();

                Log.d(TAG, "-----------------------");
                Log.d(TAG, "URL: " + atendenteMsg.getAvatarUri() );
                Log.d(TAG, "-----------------------");

                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(ctx, NotificationUtil.ID_CHANNEL)
                                    .setSmallIcon(R.drawable.ic_support_ws)
                                    .setLargeIcon(imgAvatarAtendente)
                                    .setContentIntent(notificacaoPendingIntent)
                                    .setContentTitle( getMsg(R.string.chat_nova_mensagem) + atendenteMsg.getDisplayName() )
                                    .setOngoing(false)
                                    .setAutoCancel(true)
                                    .setSound(notificationSound)
                                    .setTicker( atendenteMsg.getMessage() )
                                    .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                                    .setContentText(atendenteMsg.getMessage());
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        mBuilder.setPriority(Notification.PRIORITY_HIGH);
                    }
                NotificationManager notifyMngr = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
                // The same tag and id are reused, so a newer agent message replaces the previous
                // notification.
                notifyMngr.notify("chat", NotificationUtil.ID_CHAT_MESSAGE_NOTIFICATION, mBuilder.build());
            }
        }
    }

    private void addChatObservers() {
        // Marks that a conversation exists whenever the log has items, then hands the same map to
        // the notification logic.
        chatLogObserver = new ChatItemsObserver(getApplicationContext()) {
            @Override
            protected void updateChatItems(TreeMap<String, RowItem> chatItems) {
                if (!chatItems.isEmpty()) {
                    iniciouConversa = true;
                }
                observerUpdateChatItems(chatItems);
            }
        };
        // removeChatObservers deletes each of these five observers and the timeout receiver.
        ZopimChatApi.getDataSource().addConnectionObserver(connectionObserver);
        ZopimChatApi.getDataSource().addChatLogObserver(chatLogObserver);
        ZopimChatApi.getDataSource().addAgentsObserver(agentsObserver);
        ZopimChatApi.getDataSource().addFileSendingObserver(fileSendingObserver);
        ZopimChatApi.getDataSource().addAccountObserver(accountObserver);
        IntentFilter myFilter = new IntentFilter( "chat.action.TIMEOUT" );
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(chatTimeoutReceiver, myFilter);        
    }

    private void removeChatObservers() {
        ZopimChatApi.getDataSource().deleteConnectionObserver(connectionObserver);
        ZopimChatApi.getDataSource().deleteChatLogObserver(chatLogObserver);
        ZopimChatApi.getDataSource().deleteAgentsObserver(agentsObserver);
        ZopimChatApi.getDataSource().deleteFileSendingObserver(fileSendingObserver);
        ZopimChatApi.getDataSource().deleteAccountObserver(accountObserver);
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(chatTimeoutReceiver);
    }

    /**
     * Faz download da imagem do atendente ou caso ocorra um erro utilizado icone da aplicação
     */
    private Bitmap getAvatarAtendente(String imgUrl) {
    	// A URL in the cache returns the stored bitmap. Otherwise the image is downloaded and
    	// cached. If anything fails, including a null URL rejected by new URL, the app icon is
    	// returned but not cached, so a failed URL is tried again next time.
    	Bitmap bmp = null;
    	if (!avatarAtendentes.containsKey(imgUrl)) {
    		try {
                InputStream input = new URL(imgUrl).openConnection().getInputStream();
                bmp = BitmapFactory.decodeStream(input);
                input.close();

                avatarAtendentes.put(imgUrl, bmp);
            } catch ( Exception ex ) {
                Log.w(TAG, "Erro ao baixar imagem do atendente. Exibindo icone da aplicação");
                bmp = NotificationUtil.createIcon(getApplicationContext(), R.drawable.ic_support_ws, 128, 128);
            }
    	}else{
            bmp = avatarAtendentes.get(imgUrl);
    	}
    	return bmp;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Classe utilizada para dar binding do service
     * e ter acessos aos seus metodos e instancia
     */
    public class LocalBinder extends Binder {
        /**
         * Gives bound clients the running instance.
         */
        public ChatService getService() {
            return ChatService.this;
        }
    }
	
    /**
    * Construindo miniatura e icone da notificação mostrado no Taskbar
    */
    private void startForegroundNotification(){
        Context ctx = getApplicationContext();
        
        Intent mainIntent = new Intent( ctx, ChatActivity.class);
        // With SINGLE_TOP, a tap while ChatActivity is on top goes to its onNewIntent instead of
        // creating another instance.
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // This action differs from the message action, so a ChatActivity created from this
        // notification runs initChat.
        mainIntent.setAction(NotificationUtil.ACTION_CHAT_FOREGROUND_NOTIFICATION);
        
        // The same request code as the message notification, but a different action, so the two
        // PendingIntents stay separate.
        PendingIntent mainPendingIntent = PendingIntent.getActivity(ctx,
                0, mainIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        Bitmap imgAvatarDorroTec = NotificationUtil.createIcon(ctx, R.drawable.ic_support_ws, 128, 128);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(ctx, NotificationUtil.ID_CHANNEL)
            .setSmallIcon(R.drawable.ic_support_ws)
            .setLargeIcon(imgAvatarDorroTec)
            .setContentIntent(mainPendingIntent)
            .setContentTitle( getMsg(R.string.chat_notificacao_persistente_titulo) )
            .setOngoing(true)
            .setTicker( getMsg(R.string.chat_notificacao_persistente_conteudo) )
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setContentText( getMsg(R.string.chat_notificacao_persistente_conteudo) );
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                mBuilder.setPriority(Notification.PRIORITY_HIGH);
            }
        // Each start re-posts the ongoing notification under the same id, replacing the previous
        // one.
        startForeground(NotificationUtil.ID_CHAT_FOREGROUND_NOTIFICATION, mBuilder.build());
    }

    @Override
    public int onStartCommand(Intent i, int flags, int startId) {
        // Cancelling first keeps only one tick pending, and it restarts the once-per-second
        // reports one second later.
        handler.removeCallbacks(sendBroadcastInfoThread);
        handler.postDelayed(sendBroadcastInfoThread, 1000);

        // A repeated start keeps the observers and the receiver of the first one.
        if (chatLogObserver == null) {
            addChatObservers();
        }
        startForegroundNotification();

        // Pedir para o sistema nao recriar o service caso ele seja morto
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy(){
        System.out.println("----------------\ndestruindo o service do chat\n----------------");

        // Stops the broadcast loop so no tick runs after the observers are gone.
        handler.removeCallbacks(sendBroadcastInfoThread);
        removeChatObservers();
    }
    
    /**
     * Resolves a string resource id; used for the notification texts.
     */
    public String getMsg(int msg) {
        return getResources().getString(msg);
    }
}
