/*
 * Collects company, login and a remark for the file chosen on the main screen, then zips and
 * uploads it over FTP on a worker thread. The login, company and version fields are prefilled from
 * the intent extras passed on by MainActivity. The worker checks connectivity, writes a text file
 * of the entered data into the temporary folder, zips that folder and sends the zip. Each stage
 * shows its own progress dialog. A success or error dialog closes the screen once confirmed, and
 * the send button is disabled while a send runs.
 */
package com.dorrotec.sim3g.suportdats.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.dorrotec.sim3g.suportdats.R;
import com.dorrotec.sim3g.suportdats.util.FTPUtil;
import com.dorrotec.sim3g.suportdats.util.FileUtil;
import com.dorrotec.sim3g.suportdats.util.SupportUtil;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import timber.log.Timber;

public class SendActivity extends AppCompatActivity {

    private Button btnEvniar;
    private ProgressDialog progress;
    private EditText editEmpresa;
    private EditText editObservacao;
    private EditText editLogin;
    private Context context;

    /**
     * Filled once from the launching intent in initDados; versao and revision go into the
     * generated text file, and uriFile points to the chosen file.
     */
    private String type;
    private String versao;
    private String revision;
    private String uriFile;
    private String login;
    private String cliente;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_send);

        Toolbar mToolbar = findViewById(R.id.toolbar);
        mToolbar.setTitleTextColor(Color.BLACK);
        setSupportActionBar(mToolbar);

        initDados();

        configureActions();
    }

    private void initDados() {

        btnEvniar = findViewById(R.id.btnSend);
        editEmpresa = findViewById(R.id.empresa);
        editObservacao = findViewById(R.id.observacao);
        editLogin = findViewById(R.id.login);

        Intent data = getIntent();
        // Assumes the intent has extras; MainActivity always adds "type" and "uriFile".
        this.type = data.getExtras().getString("type");
        this.uriFile = data.getExtras().getString("uriFile");
        this.login = data.getExtras().getString("sim3g.usuario.login");
        this.cliente = data.getExtras().getString("sim3g.cliente");
        this.versao = data.getExtras().getString("sim3g.version");
        this.revision = data.getExtras().getString("sim3g.revision");

        if (this.login != null) {
            editLogin.setText(this.login);
        }

        if (this.cliente != null) {
            editEmpresa.setText(this.cliente);
        }
    }

    private void configureActions(){
        btnEvniar.setOnClickListener(v -> {
            // Every empty field is marked, not just the first one, and nothing is sent until all
            // three are filled.
            if (!validaDados()) return;
            // Until this send ends, a second tap would upload the same data again.
            btnEvniar.setEnabled(false);

            // The type label is passed where openChat passes the name tanius.spt, so the chosen
            // file is copied under that name before the send starts.
            FileUtil.recoverFileFromUri(SendActivity.this, this.uriFile, this.type);

            // The upload runs off the UI thread; the button is re-enabled in send's finally block.
            startSendFile();
        });
    }


    private void startSendFile() {
        Thread t = new Thread(this::send);
        t.start();
    }

    /**
     * Synchronized, so two workers on this activity could not overlap. Each stage closes the
     * previous progress dialog before showing the next.
     */
    private synchronized void send(){
        try {
            startProgress(SupportUtil.getMsg(R.string.verificando, context), SupportUtil.getMsg(R.string.verificando_conect, context));
            // When offline, checkOnline has already queued its dialog, and the method just falls
            // through to finally.
            boolean online = checkOnline();

            if (online) {
                closeProress();

                startProgress(SupportUtil.getMsg(R.string.compactando, context), SupportUtil.getMsg(R.string.compactando, context) + SupportUtil.getMsg(R.string.tres_pontos, context));

                // The zip lives in the temporary folder, named by SupportUtil from the company,
                // login and type as currently typed.
                File scopoZip =
                        new File(
                                FileUtil.getScopoTempDir(this),
                                SupportUtil.getNewNameFile(this.getEmpresaName(), this.getLogin(), this.type));

                // Must run before zipping so the text file of entered data ends up in the folder
                // that is zipped.
                this.gerarArquivoDados();

                File originalsFile = FileUtil.getScopoTempFilesDir(this);

                if (startZipFile(originalsFile, scopoZip.getPath())) {
                    closeProress();

                    startProgress(SupportUtil.getMsg(R.string.enviando, context), SupportUtil.getMsg(R.string.enviando, context) + SupportUtil.getMsg(R.string.tres_pontos, context));

                    // Reached only when the zip was built; an exception from the upload skips the
                    // success dialog and goes to the catch.
                    FTPUtil.sendFile(scopoZip.getPath());

                    showDialog(SupportUtil.getMsg(R.string.enviado_sucesso, context), true);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // The exception text is shown with finish set, so confirming it closes the screen.
            showDialog(e.getMessage(), true);
            Timber.e(e, e.getMessage());
        } finally {
            // Runs on every path, including the offline and empty-folder returns, so no progress
            // dialog stays up and the button comes back.
            closeProress();
            runOnUiThread(() -> btnEvniar.setEnabled(true));
        }
    }

    private String getEmpresaName() {
        return ((EditText) findViewById(R.id.empresa)).getText().toString();
    }

    private String getLogin() {
        return ((EditText) findViewById(R.id.login)).getText().toString();
    }

    /**
     * Whitespace-only text counts as empty; each empty field gets an inline error mark.
     */
    private boolean validaDados() {
        boolean result = true;

        if (editEmpresa.getText().toString().trim().isEmpty()) {
            result = false;
            runOnUiThread(() -> editEmpresa.setError(SupportUtil.getMsg(R.string.campo_vazio, context)));
        }

        if (editObservacao.getText().toString().trim().isEmpty()) {
            result = false;
            runOnUiThread(() -> editObservacao.setError(SupportUtil.getMsg(R.string.campo_vazio, context)));
        }

        if (editLogin.getText().toString().trim().isEmpty()) {
            result = false;
            runOnUiThread(() -> editLogin.setError(SupportUtil.getMsg(R.string.campo_vazio, context)));
        }
        return result;
    }

    private File gerarArquivoDados() throws Exception {
        return FileUtil.gravarTxt(
            editEmpresa.getText().toString(),
            editLogin.getText().toString(),
            this.versao,
            this.revision,
                editObservacao.getText().toString(),
                FileUtil.getScopoTempFilesDir(this));
    }

    private boolean startZipFile(File originalFile, String saveFile) throws Exception {
        // A missing or empty folder blocks the upload with a message and no finish, so the user
        // can try again.
        if (!originalFile.exists() || originalFile.listFiles().length == 0) {
            showDialog(SupportUtil.getMsg(R.string.pasta_nao_existe, context));
            return false;
        } else {

            // Passes the folder itself as the single entry; zipFolder receives the folder, not its
            // separate files.
            List<File> filesZip = Arrays.asList(originalFile);

            FileUtil.zipFolder(saveFile, filesZip);

            return true;
        }
    }

    public void startProgress(final String tittle, final String message) {
        runOnUiThread(() -> progress = ProgressDialog.show(this, tittle, message, true));
    }

    public void closeProress() {
        runOnUiThread(() -> {
            if (progress != null && progress.isShowing()) {
                progress.dismiss();
            }
        });
    }

    public void showDialog(final String msg) {
        showDialog(msg, false);
    }

    /**
     * With isFinishActivity set, pressing OK also closes this screen and returns to MainActivity.
     */
    public void showDialog(final String msg, final boolean isFinishActivity) {
        runOnUiThread(() -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder
                    .setMessage(msg)
                    .setCancelable(false)
                    .setPositiveButton(SupportUtil.getMsg(R.string.ok, this), (dialog1, id1) -> {
                    if(isFinishActivity){
                        finish();
                    }
            });
            AlertDialog alert = builder.create();
            alert.show();
        });
    }

    /**
     * Checks only device connectivity, not the server; a server failure shows up later as an
     * exception from sendFile.
     */
    public boolean checkOnline(){

        if(FTPUtil.isOnline(this)){
            return true;
        }

        showDialog(SupportUtil.getMsg(R.string.offline, this));
        return false;
    }
}
