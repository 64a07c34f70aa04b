/*
 * Hosts a live chat screen built on the Zopim SDK. onCreate reads visitor data, the chat key and
 * the department from the launching intent, configures the SDK, and shows the chat log when a
 * resumed chat has not ended, or the pre-chat fragment when it has. When the chat loads,
 * ChatService is started and its repeating broadcast is received until it reports that a
 * conversation began; that sets isChatInicializado. While the flag is false, leaving the screen
 * ends the chat, and the flag is kept across recreation through the saved state.
 */
package com.dorrotec.sim3g.suportdats.activity;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.dorrotec.sim3g.suportdats.R;
import com.dorrotec.sim3g.suportdats.service.chat.ChatService;
import com.dorrotec.sim3g.suportdats.util.NotificationUtil;
import com.dorrotec.sim3g.suportdats.util.ZendeskUtil;
import com.zopim.android.sdk.api.Chat;
import com.zopim.android.sdk.api.ChatApi;
import com.zopim.android.sdk.api.ZopimChat;
import com.zopim.android.sdk.api.ZopimChatApi;
import com.zopim.android.sdk.chatlog.ZopimChatLogFragment;
import com.zopim.android.sdk.model.VisitorInfo;
import com.zopim.android.sdk.prechat.ChatListener;
import com.zopim.android.sdk.prechat.EmailTranscript;
import com.zopim.android.sdk.prechat.PreChatForm;
import com.zopim.android.sdk.prechat.ZopimChatFragment;
import com.zopim.android.sdk.widget.ChatWidgetService;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ChatActivity extends AppCompatActivity implements ChatListener {
	
	/**
	 * Becomes true when startChat finds an unended chat, when saved state says so, or when
	 * ChatService broadcasts a true "isTrue" extra; onStop reads it.
	 */
	private boolean isChatInicializado = false;
    /** Set by onChatEnded, so the onStop that its finish brings does not end the chat again. */
    private boolean isChatEncerrado = false;
    /**
     * Taken from ZopimChatApi.resume in startChat and replaced by the instance passed to
     * onChatLoaded; onChatEnded ends the chat through it.
     */
    private ChatApi chatInstance;	
    private String TAG = "ChatActivity";
    private String nome = null;
    private String login = null;
    private String email = null;
    private String telefone = null;
    private String version = null;
    private String cliente = null;
    private String rootDir = null;
    private String departamento = null;
    private String syncUrl = null;
    
    /**
     * Registered in onChatLoaded for ChatService.BROADCAST_ACTION; each received intent goes to
     * isChatInicializado(Intent).
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            isChatInicializado(intent);
        }
    };
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        // The channel uses NotificationUtil.ID_CHANNEL, the id that every ChatService notification
        // is built with.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String nome = getString(R.string.channel_name);
            String descricao = getString(R.string.channel_description);
            int importancia = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel canal = new NotificationChannel(NotificationUtil.ID_CHANNEL, nome, importancia);
            canal.setDescription(descricao);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(canal);
        }

        Intent intent = getIntent();
        // The visitor fields are read only when the name extra is present; otherwise all of them
        // stay null and initChat sends no visitor info.
        if (intent != null && intent.getExtras() != null && intent.getExtras().getString(ZendeskUtil.SIM3GNOME) != null){
        	this.nome = intent.getExtras().getString(ZendeskUtil.SIM3GNOME);
        	this.email = intent.getExtras().getString(ZendeskUtil.SIM3GEMAIL);
        	this.login = intent.getExtras().getString(ZendeskUtil.SIM3GLOGIN);
        	this.telefone = intent.getExtras().getString(ZendeskUtil.SIM3GTELEFONE);
        	this.version = intent.getExtras().getString(ZendeskUtil.SIM3GVERSION);
        	this.cliente = intent.getExtras().getString(ZendeskUtil.SIM3GCLIENTE);
            this.syncUrl = intent.getExtras().getString(ZendeskUtil.SIM3SYNCURL);
	    }
		if (intent != null && intent.getExtras() != null && intent.getExtras().getString(ZendeskUtil.SIM3GTANIUSFILEDIR) != null){
			this.rootDir = intent.getExtras().getString(ZendeskUtil.SIM3GTANIUSFILEDIR);
			// Sets the shared static key that initChat passes to ZopimChat.init, so it must run
			// first; without the directory extra, the key keeps whatever value it already had.
			ZendeskUtil.ACCOUNT_KEY = ZendeskUtil.getChatKey(new File(rootDir));
			this.departamento = ZendeskUtil.getDepartamento(new File(rootDir));
	    }

        // Se a activity é inicialmente ativada por uma notificação de mensgem
        // nao reinicie o chat
        if (getIntent() != null &&
            !NotificationUtil.ACTION_CHAT_MESSAGE_NOTIFICATION.equals(getIntent().getAction())) {
            // An intent with no action also reaches initChat, because equals on the constant
            // returns false for null.
            initChat();
        }
		// Fragment commits only schedule their work, so the container from the layout that
		// configure sets exists by the time they run.
		startChat(savedInstanceState);
	    configure();
	}
	
	/**
     * Bundle de parâmetros
     * caso nulo chat nunca foi iniciado na aplicacao
     * !hasEnded indica que chat nao finalizou
     */
	private void startChat(Bundle savedInstance) {
		// On recreation, the FragmentManager restores the fragments already shown, so only the
		// flag and the chat instance are taken back here.
		if (savedInstance != null) {
			isChatInicializado = savedInstance.getBoolean("CHAT_INITIALIZED", false);
			chatInstance = ZopimChatApi.resume(this);
		} else {
			chatInstance = ZopimChatApi.resume(this);
			if (!chatInstance.hasEnded()) {
				isChatInicializado = true;
				FragmentManager fragmentManager = getSupportFragmentManager();
				// The tag lookup keeps a second copy of the fragment from being added to the
				// container.
				if (fragmentManager.findFragmentByTag(ZopimChatLogFragment.class.getName()) == null) {
					ZopimChatLogFragment chatLogFragment = new ZopimChatLogFragment();
					
					FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
					fragmentTransaction.add(R.id.chat_fragment_container, chatLogFragment,
							ZopimChatLogFragment.class.getName());
					fragmentTransaction.commit();
				}
			} else {
				FragmentManager fragmentManager = getSupportFragmentManager();
                isChatInicializado = false;
				if (fragmentManager.findFragmentByTag(ZopimChatFragment.class.getName()) == null) {
					ZopimChatFragment chatFragment = new ZopimChatFragment();
					
					FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
					fragmentTransaction.add(R.id.chat_fragment_container, chatFragment,
							ZopimChatFragment.class.getName());
					fragmentTransaction.commit();
				}
			}
		}
	}

    private void initChat(){
        // All four pre-chat fields are required and the visitor can edit them.
        PreChatForm preChatForm = new PreChatForm.Builder()
            .name(PreChatForm.Field.REQUIRED_EDITABLE)
            .email(PreChatForm.Field.REQUIRED_EDITABLE)
            .phoneNumber(PreChatForm.Field.REQUIRED_EDITABLE)
            .message(PreChatForm.Field.REQUIRED_EDITABLE)
            .build();
            
        if (this.nome!=null){
        	StringBuilder notas = new StringBuilder();
        	// Produces a note such as a "dd/MM/yyyy HH:mm" timestamp line followed by Login,
        	// Versão and Cliente lines; a null value is appended as the text "null".
        	notas.append(nowToString())
        		.append("\n")
        		.append("Login: ").append(this.login).append("\n")
        		.append("Versão: ").append(this.version).append("\n")
        		.append("Cliente: ").append(this.cliente).append("\n");
            if (this.syncUrl!=null) {
                notas.append("Url sinc: ").append(this.syncUrl).append("\n");
            }

            VisitorInfo info = new VisitorInfo.Builder()
                .name(this.nome)
                .email( this.email!=null ? this.email : "")
                .phoneNumber( this.telefone!=null ? this.telefone : "" )
                .note( notas.toString() )
                .build();

            ZopimChat.setVisitorInfo(info);
        }

        ZopimChat.init(ZendeskUtil.ACCOUNT_KEY)
            .preChatForm(preChatForm)
            .fileSending(true)
            .sessionTimeout(1000 * 60 * 60 * 4)
            .department(this.departamento)
            .emailTranscript(EmailTranscript.DISABLED);

        ChatWidgetService.disable();

    }

    private String nowToString() {
        // Formats with the device's default locale and time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
        return sdf.format(new Date());
    }

    private void configure() {
		setContentView(R.layout.activity_chat);
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		
		// The action bar is non-null here because setSupportActionBar has just installed the
		// toolbar.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
	}
	
    private void isChatInicializado(Intent intent) {
    	// The service broadcasts false once per second until a conversation starts; only a true
    	// value counts, and it unregisters the receiver so later broadcasts are ignored.
    	if ( intent != null && intent.getBooleanExtra("isTrue", false) ) {
    		isChatInicializado = true;
    		removeReceiver();
    	}
    }
    
    /**
     * Called from onChatEnded, navigate-up, onDestroy and the broadcast, so it can run more than
     * once. A repeat call throws IllegalArgumentException, which is only logged here.
     */
    private void removeReceiver() {
        try {
        	unregisterReceiver(broadcastReceiver);
        } catch (IllegalArgumentException e) {
        	Log.i(TAG, "Receiver ja removido");
        }    	
    }
    
	@Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The flag is saved under the same key that startChat reads.
        if (outState != null) {
            outState.putBoolean("CHAT_INITIALIZED", isChatInicializado);
        }
    }

	@Override
	public void onChatLoaded(Chat chatInstance) {
    	Log.i(TAG, "----------------\nChat Loaded\n----------------");
    	// ChatService handles repeated starts itself, so a second load does not add its observers
    	// twice.
    	startService(new Intent(this, ChatService.class));
    	this.chatInstance = chatInstance;
    	registerReceiver( broadcastReceiver, new IntentFilter(ChatService.BROADCAST_ACTION) );
	}

	@Override
	public void onChatInitialized() {
		Log.i(TAG, "----------------\nChat Initialized\n----------------");
	}

	@Override
	public void onChatEnded() {
		Log.i(TAG, "----------------\nChat Ended\n----------------");
		isChatEncerrado = true;
		// Ends the chat, then stops the service, which removes its SDK observers, and then leaves
		// the screen.
		chatInstance.endChat();
		stopService(new Intent(this, ChatService.class));
		removeReceiver();
		finish();
	}

    @Override
    public boolean onSupportNavigateUp(){
    	// Unregisters before going back, so the receiver is gone before the activity starts
    	// finishing.
    	removeReceiver();
        onBackPressed();
        return true;
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    }

    @Override
	public void onStop() {
		super.onStop();
		// Leaving the screen before any conversation began, for example from the pre-chat form,
		// ends the chat and finishes the activity.
		if (!isChatInicializado && !isChatEncerrado) {
			onChatEnded();
		}
	}
    
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Runs removeReceiver again, because earlier paths may already have unregistered it.
		removeReceiver();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

    /**
     * Resolves a string resource id to its text.
     */
    public String getMsg(int msg) {
        return getResources().getString(msg);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // setIntent is not called, so getIntent() keeps returning the intent that created the
        // activity.
        super.onNewIntent(intent);
    }
}
