/*
 * Hosts the support app's home screen: each button asks another app, through an intent action from
 * SupportUtil and a zip MIME type, for a file or an operation, and onActivityResult routes the
 * answer by request code. Chosen .dats or log files go on to SendActivity, and a Tanius result
 * opens the chat through ChatService. The FTP host lives in the static FTPUtil.host. It is loaded
 * from a private file at start and can be edited from the menu. Progress and message dialogs post
 * to the UI thread, so worker threads can call them.
 */
package com.dorrotec.sim3g.suportdats.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.firebase.messaging.FirebaseMessaging;
import com.dorrotec.sim3g.suportdats.R;
import com.dorrotec.sim3g.suportdats.controller.DatsController;
import com.dorrotec.sim3g.suportdats.log.SendLogFTP;
import com.dorrotec.sim3g.suportdats.log.TimberInitializer;
import com.dorrotec.sim3g.suportdats.service.ChatService;
import com.dorrotec.sim3g.suportdats.util.FTPUtil;
import com.dorrotec.sim3g.suportdats.util.FileUtil;
import com.dorrotec.sim3g.suportdats.util.SupportUtil;
import com.dorrotec.sim3g.suportdats.util.ZendeskUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import timber.log.Timber;

public class MainActivity extends AppCompatActivity {

    private ProgressDialog progress;
    /**
     * Name of the private app file that keeps the FTP host between runs; configurePaths reads it
     * and createDialogHost writes it.
     */
    private static String IP_CONFIG = "config_ip";
    private Context context;

    private static final String TAG = "WSSUPPORT";

    private ImageButton buttonApagar;
    private ImageButton buttonEnviar;
    private ImageButton buttonEnviarLog;
    private ImageButton buttonOnline;
    private ImageButton buttonChat;
    private Button buttonAtualizarVersion;
    private TextView textVersion;

    /**
     * Label of the zip being sent, set in onActivityResult just before openSendFile so
     * SendActivity gets it as the "type" extra.
     */
    private String type;
    /**
     * Starts false, so the first onResume only flips it to true. After atualizarVersaoRodape
     * clears it, the next resume keeps the version text, and the one after brings the button back.
     */
    private boolean showBtnVersaoSFA;

    /**
     * Each request code must be distinct: onActivityResult and errorProvider tell the six requests
     * apart only by this number.
     */
    private static final int FILE_SELECT_ACTIVITY = 11;
    private static final int FILE_SELECT_LOG_ACTIVITY = 12;
    private static final int FILE_SELECT_TANIUS_ACTIVITY = 13;
    private static final int FILE_SELECT_DELETE_ACTIVITY = 14;
    private static final int FILE_SELECT_VERSION_ACTIVITY = 15;
    private static final int FILE_SELECT_CHECK_TANIUS_ACTIVITY = 16;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        TimberInitializer.initialize(context);

        // The token arrives asynchronously, possibly after the screen is built. On failure it is
        // only logged, and ZendeskUtil.TOKEN_FIREBASE keeps its earlier value.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            if (!task.isSuccessful()) {
                Log.w(TAG, "Fetching FCM registration token failed", task.getException());
                Timber.w(task.getException(), "Fetching FCM registration token failed");
                return;
            }
            ZendeskUtil.TOKEN_FIREBASE = task.getResult();
        });

        setContentView(R.layout.activity_main);

        Toolbar mToolbar = findViewById(R.id.toolbar);
        mToolbar.setTitleTextColor(Color.BLACK);
        setSupportActionBar(mToolbar);

        // inicializaCampos must come first, because configurePaths ends in configureAction, which
        // attaches listeners to those fields.
        inicializaCampos();
        configurePaths();
        init();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // onActivityResult runs before onResume, so after a version result this resume sees false
        // and keeps the text visible. Trace: result sets false, this resume sets true, and the
        // next resume shows the button and hides the text.
        if (this.showBtnVersaoSFA) {
            this.buttonAtualizarVersion.setVisibility(View.VISIBLE);
            this.textVersion.setVisibility(View.GONE);
        } else {
            this.showBtnVersaoSFA = true;
        }
    }

    private void inicializaCampos(){
        buttonApagar = findViewById(R.id.btnApagar);
        buttonEnviar = findViewById(R.id.btnEnviar);
        buttonEnviarLog = findViewById(R.id.btnEnviarLog);
        buttonOnline = findViewById(R.id.btnOnline);
        buttonChat = findViewById(R.id.btnChat);
        buttonAtualizarVersion = findViewById(R.id.btnAtualizaVersion);
        textVersion = findViewById(R.id.textVersion);
    }

    private void init(){
        Bundle data = getIntent().getExtras();

        // When the activity is opened from a chat or notification intent, the chat file is
        // requested at once; the result goes through the normal Tanius path and finishes this
        // screen.
        if (data != null && (data.containsKey(ZendeskUtil.SIM3GOPENCHAT) || data.containsKey("notificacao"))) {
            requestFileSFA(SupportUtil.getActionReturnTanius(this), FILE_SELECT_TANIUS_ACTIVITY);
        } else {
            // Queued on the view so the request starts only after the layout is attached. Its
            // result only decides whether the chat button is shown.
            findViewById(R.id.coordinatorLayout)
                    .post(() -> requestFileSFA(SupportUtil.getActionReturnTanius(this), FILE_SELECT_CHECK_TANIUS_ACTIVITY));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case R.id.menu_edit:
                createDialogHost();
                return true;
            // SendLogFTP gets this activity and is started straight from the menu, without any
            // file selection.
            case R.id.send_log_wssuport:
                SendLogFTP sendLog = new SendLogFTP(this);
                sendLog.Start();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Lê o host do servidor FTP salvo em arquivo, se existir, e configura as ações dos botões.
     */
    private void configurePaths() {

        try {
            // The SFTP servers' host keys; the file has to exist for the first key to be saved.
            DatsController.knownHosts = getFileStreamPath("known_hosts");
            DatsController.knownHosts.createNewFile();

            File ipFile = getFileStreamPath(IP_CONFIG);
            if(ipFile != null && ipFile.exists()){
                FileInputStream fis = openFileInput(IP_CONFIG);
                StringBuilder builder = new StringBuilder();
                int ch;
                // Reads one byte at a time and casts each byte to a char, so a host kept in
                // single-byte characters comes back unchanged.
                while((ch = fis.read()) != -1){
                    builder.append((char)ch);
                }
                fis.close();

                // A stored value without a colon is ignored, and FTPUtil.host keeps its default.
                if(builder.toString().contains(":")){
                    FTPUtil.host=builder.toString();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Timber.e(e, e.getMessage());
        }


        // Sits outside the try, so the buttons are wired even when the known_hosts or host file
        // cannot be read.
        configureAction();

    }

    /*
        Método utilizado para configurar ações dos botões
     */
    private void configureAction(){
        // Only the positive button sends the delete request; the negative one just closes the
        // dialog. Success or failure is reported later in onActivityResult.
        buttonApagar.setOnClickListener(v -> runOnUiThread(() -> {
            AlertDialog ad =
                    new AlertDialog.Builder(MainActivity.this).create();
            ad.setTitle(SupportUtil.getMsg(R.string.apagar_dats, context));
            ad.setMessage(SupportUtil.getMsg(R.string.pergunta_dats, context));
            ad.setButton(DialogInterface.BUTTON_POSITIVE, SupportUtil.getMsg(R.string.sim, context), (dialog, which) ->
                    requestFileSFA(SupportUtil.getActionReturnDelete(this), FILE_SELECT_DELETE_ACTIVITY));
            ad.setButton(DialogInterface.BUTTON_NEGATIVE, SupportUtil.getMsg(R.string.nao, context), (dialog, which) -> {
            });
            ad.show();
        }));

        buttonEnviar.setOnClickListener(v -> requestFileSFA(SupportUtil.getActionReturnDats(this), FILE_SELECT_ACTIVITY));

        buttonEnviarLog.setOnClickListener(v -> requestFileSFA(SupportUtil.getActionReturnLog(this), FILE_SELECT_LOG_ACTIVITY));

        // The check runs on a new thread; startProgress, showDialog and closeProress each post to
        // the UI thread, so their dialogs appear in this order.
        buttonOnline.setOnClickListener(v -> new Thread(() -> {
            startProgress(SupportUtil.getMsg(R.string.verificando, context), SupportUtil.getMsg(R.string.verificando_conect, context));
            checkOnline();
            closeProress();
        }).start());

        buttonChat.setOnClickListener(v -> requestFileSFA(SupportUtil.getActionReturnTanius(this), FILE_SELECT_TANIUS_ACTIVITY));

        buttonAtualizarVersion.setOnClickListener(v -> requestFileSFA(SupportUtil.getActionReturnVersion(this), FILE_SELECT_VERSION_ACTIVITY));
    }

    /**
     * Called only after a successful FILE_SELECT_CHECK_TANIUS_ACTIVITY result; until then the chat
     * block keeps its layout visibility.
     */
    private void habilitarChat(){
        ((LinearLayout) findViewById(R.id.linearConectividade)).setGravity(Gravity.RIGHT);
        findViewById(R.id.linearChat).setVisibility(View.VISIBLE);
    }

    private void createDialogHost() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(SupportUtil.getMsg(R.string.servidor, context));

        final EditText input = new EditText(this);
        input.setText(FTPUtil.host);

        builder.setView(input);
        builder.setPositiveButton(SupportUtil.getMsg(R.string.ok, context), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The host is kept and written exactly as typed. At the next start configurePaths
                // adopts it only if it contains a colon.
                FTPUtil.host = input.getText().toString();
                try {
                    FileOutputStream fos = openFileOutput(IP_CONFIG, Context.MODE_PRIVATE);
                    fos.write(FTPUtil.host.getBytes());
                    fos.close();
                } catch (Exception e){
                    e.printStackTrace();
                    Timber.e(e, e.getMessage());
                }
            }
        });
        builder.setNegativeButton(SupportUtil.getMsg(R.string.cancel, context), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.show();
    }

    private void startProgress(final String tittle, final String message) {
        // Each call replaces the progress field, so closeProress dismisses only the most recently
        // shown dialog.
        runOnUiThread(() -> progress = ProgressDialog.show(this, tittle, message, true));
    }

    private void closeProress() {
        runOnUiThread(() -> {
            // Guards against a close arriving before any dialog was created or after it was
            // already dismissed.
            if (progress != null && progress.isShowing()) {
                progress.dismiss();
            }
        });
    }

    /**
     * Posted to the UI thread, so it may be called from the online-check worker thread. The dialog
     * can't be cancelled and closes only through OK.
     */
    public void showDialog(final String msg) {
        runOnUiThread(() -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder
                    .setMessage(msg)
                    .setCancelable(false)
                    .setPositiveButton(SupportUtil.getMsg(R.string.ok, context), (dialog1, id1) -> {
                    });
            AlertDialog alert = builder.create();
            alert.show();
        });
    }

    private void checkOnline(){
        // Tests device connectivity first; FTPUtil.servidorOn is asked only when the device is
        // online, which yields three distinct messages.
        if(FTPUtil.isOnline(this)){
            if(FTPUtil.servidorOn()){
                showDialog(SupportUtil.getMsg(R.string.online, context));
            } else {
                showDialog(SupportUtil.getMsg(R.string.problema_servidor, context));
            }
        } else {
            showDialog(SupportUtil.getMsg(R.string.offline, context));
        }
    }

    //Função chamada quando foi solicitada e recebida a resposta da Activity que abre o gerenciador de arquivos.
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // opção de enviar .dats
                case FILE_SELECT_ACTIVITY:
                    this.type = SupportUtil.getMsg(R.string.dats_zip, context);
                    openSendFile(intent);
                    break;

                // opção de enviar log com ftp
                case FILE_SELECT_LOG_ACTIVITY:
                    this.type = SupportUtil.getMsg(R.string.logs_zip, context);
                    openSendFile(intent);
                    break;

                // opção de tanius
                case FILE_SELECT_TANIUS_ACTIVITY:
                    openChat(intent);
                    // After a chat result the main screen closes, whether or not openChat found
                    // the chat file.
                    finish();
                    break;

                // opção deletar diretório
                case FILE_SELECT_DELETE_ACTIVITY:
                    showDialog(SupportUtil.getMsg(R.string.dats_apagado_sucesso, context));
                    break;

                // opção mostrar versão
                case FILE_SELECT_VERSION_ACTIVITY:
                    atualizarVersaoRodape(intent);
                    break;

                // Falls into default, which only breaks.
                case FILE_SELECT_CHECK_TANIUS_ACTIVITY:
                    habilitarChat();
                default:
                    break;
            }
        }else{
            // Any non-OK result, including a cancelled file pick, is turned into a per-request
            // error message.
            errorProvider(requestCode);
        }

    }

    private void errorProvider(int requestCode){

        // FILE_SELECT_CHECK_TANIUS_ACTIVITY has no case here, so a failed startup check stays
        // silent and the chat block stays hidden.
        switch (requestCode) {
            // opção de enviar .dats
            case FILE_SELECT_ACTIVITY:
                showDialog(SupportUtil.getMsg(R.string.erro_recuperar_arquivo, context));
                break;

            // opção de enviar log com ftp
            case FILE_SELECT_LOG_ACTIVITY:
                showDialog(SupportUtil.getMsg(R.string.erro_recuperar_arquivo, context));
                break;

            // opção de tanius
            case FILE_SELECT_TANIUS_ACTIVITY:
                showDialog(SupportUtil.getMsg(R.string.chat_nao_liberado, context));
                Timber.w(SupportUtil.getMsg(R.string.chat_nao_liberado, context) + ": Neste caso pode ocorrer do arquivo tanius.spt não constar na pasta da aplicação.");
                break;

            // opção deletar diretório
            case FILE_SELECT_DELETE_ACTIVITY:
                showDialog(SupportUtil.getMsg(R.string.erro_exclusao_arquivo, context));
                break;

            // opção atualizar versão
            case FILE_SELECT_VERSION_ACTIVITY:
                showDialog(SupportUtil.getMsg(R.string.erro_versao_sistema, context));
                break;

            default:
                break;
        }
    }

    private void openSendFile(Intent data){
        Uri uri = data.getData();

        //Envia para outra atividade enviar o arquivo via FTP
        Intent send = new Intent(this, SendActivity.class);
        send.putExtra("type", this.type);
        // Copies every extra of the result into the new intent. SendActivity reads values such as
        // "sim3g.usuario.login", "sim3g.cliente" and "sim3g.version" from them.
        send.putExtras(data);
        send.putExtra("uriFile", uri.toString());
        startActivity(send);
    }

    private void openChat(Intent data){
        Uri uri = data.getData();

        // Copies the content behind the returned URI into a local file named tanius.spt, and
        // returns null if the copy fails.
        File tanius = FileUtil.recoverFileFromUri(context, uri.toString(), "tanius.spt");
        // When the copy fails, recoverFileFromUri has already told the user.
        if (tanius == null) {
            return;
        }

        // ChatService receives the same result intent, now also holding the absolute path of the
        // copied chat file.
        data.putExtra(ZendeskUtil.SIM3GTANIUSFILEDIR, tanius.getAbsolutePath());

        new ChatService().start(data, this);

    }

    private void requestFileSFA(String action, int request) {
        try {
            Intent intent = new Intent(action);
            // Lets the answering app grant read and write access to the URI it returns.
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            intent.setType("application/zip");
            startActivityForResult(intent, request);
        } catch (Exception e) {
            e.printStackTrace();
            Timber.e(e, e.getMessage());
        }
    }

    private void atualizarVersaoRodape(Intent intent) {
        this.textVersion.setVisibility(View.VISIBLE);
        this.buttonAtualizarVersion.setVisibility(View.GONE);
        this.showBtnVersaoSFA = false;

        // Assumes the version result carries extras; "versao" is read in both branches.
        String versao = intent.getExtras().getString("versao");
        // With "revision" the footer shows two lines, e.g. versao "X" and revision 42 give
        // "X\nRevision: 42". Without it, it shows three lines with the client and core strings.
        if (intent.getExtras().containsKey("revision")) {
            int revision = intent.getExtras().getInt("revision");
            this.textVersion.setText(versao + "\nRevision: " + revision);
        }else{
            String versaoCliente = intent.getExtras().getString("versaoCliente");
            String versaoCore = intent.getExtras().getString("versaoCore");
            this.textVersion.setText(versao + "\nCliente: " + versaoCliente + "\nCore: " + versaoCore);
        }
    }

}
