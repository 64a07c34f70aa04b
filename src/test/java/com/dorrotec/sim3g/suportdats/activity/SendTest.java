/*
 * Runs the upload flows of MainActivity and SendActivity against a real local SFTP server, whose
 * uploads land in server/ftp. pick clicks a button, answers the host app's request with a
 * temporary file and sim3g.* extras, and returns the intent that MainActivity then starts.
 * openSend builds SendActivity from that intent. Sends run in the background, so tests wait
 * through waitFor for the result dialog before they inspect the uploaded zip.
 */
package com.dorrotec.sim3g.suportdats.activity;

import static com.dorrotec.sim3g.suportdats.HostApp.answer;
import static com.dorrotec.sim3g.suportdats.HostApp.dialogMessage;
import static com.dorrotec.sim3g.suportdats.HostApp.idle;
import static com.dorrotec.sim3g.suportdats.HostApp.string;
import static com.dorrotec.sim3g.suportdats.HostApp.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import com.dorrotec.sim3g.suportdats.HostApp;
import com.dorrotec.sim3g.suportdats.R;
import com.dorrotec.sim3g.suportdats.util.FTPUtil;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import sftp.SupportSftpServer;

/** Uploads to the SFTP server, from the main screen's buttons and menu. */
@RunWith(RobolectricTestRunner.class)
public class SendTest {

    /**
     * Bytes of the picked file, which the upload must carry unchanged as FILES/dats.zip.
     */
    private static final byte[] DATS = "dados do sfa".getBytes(StandardCharsets.UTF_8);

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private SupportSftpServer server;
    private File ftp;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        HostApp.install();
        server = new SupportSftpServer(0, folder.newFolder("server").toPath());
        // The folder where uploads are expected, under the server's root.
        ftp = new File(folder.getRoot(), "server/ftp");
        // Points the static host at this test's server on its system-chosen port.
        FTPUtil.host = "localhost:" + server.getPort();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // Discards the key-check request the activity sends at start.
        shadowOf(main).getNextStartedActivityForResult();
    }

    @After
    public void tearDown() throws Exception {
        // Closing stops the server so that its port is freed between tests.
        server.close();
    }

    /** Asks the host app through the button and answers with a file and the sim3g.* extras. */
    private Intent pick(int button) throws Exception {
        File dats = folder.newFile();
        Files.write(dats.toPath(), DATS);
        main.findViewById(button).performClick();
        // The answer carries a file Uri and the sim3g.* extras that MainActivity forwards.
        answer(main, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(dats))
                .putExtra("sim3g.usuario.login", "joao").putExtra("sim3g.cliente", "ACME")
                .putExtra("sim3g.version", "5.2").putExtra("sim3g.revision", "812"));
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void mainActivityRoutesPickedFilesToSendActivity() throws Exception {
        Intent send = pick(R.id.btnEnviar);
        // The send button leads to SendActivity with type dats.zip, the file Uri as text and the
        // extras passed through.
        assertEquals(SendActivity.class.getName(), send.getComponent().getClassName());
        assertEquals("dats.zip", send.getStringExtra("type"));
        assertTrue(send.getStringExtra("uriFile").startsWith("file:"));
        assertEquals("joao", send.getStringExtra("sim3g.usuario.login"));
        assertEquals("812", send.getStringExtra("sim3g.revision"));

        // The log button differs only in its type, logs.zip.
        assertEquals("logs.zip", pick(R.id.btnEnviarLog).getStringExtra("type"));

        main.findViewById(R.id.btnEnviar).performClick();
        // A cancelled pick shows the file-recovery error.
        answer(main, Activity.RESULT_CANCELED, null);
        assertEquals(string(R.string.erro_recuperar_arquivo), dialogMessage());
    }

    private SendActivity openSend() throws Exception {
        return Robolectric.buildActivity(SendActivity.class, pick(R.id.btnEnviar)).setup().get();
    }

    private String text(Activity activity, int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void sendDatsZipsFilesWithDataAndUploads() throws Exception {
        SendActivity send = openSend();
        // The login and company fields start filled from the forwarded extras.
        assertEquals("joao", text(send, R.id.login));
        assertEquals("ACME", text(send, R.id.empresa));

        send.findViewById(R.id.btnSend).performClick();
        idle();
        EditText observacao = send.findViewById(R.id.observacao);
        // An empty observation sets an error on that field and uploads nothing.
        assertEquals(string(R.string.campo_vazio), String.valueOf(observacao.getError()));
        assertEquals(0, ftp.list().length);

        observacao.setText("sem sincronizar");
        send.findViewById(R.id.btnSend).performClick();
        // The upload runs off the main thread, so the test waits for the success dialog.
        waitFor(() -> string(R.string.enviado_sucesso).equals(dialogMessage()));

        File[] sent = ftp.listFiles();
        assertEquals(1, sent.length);
        // The uploaded name joins company, login, date and time with underscores, then adds the
        // type.
        assertTrue(sent[0].getName(), sent[0].getName().matches("ACME_joao_\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d_dats\\.zip"));
        Map<String, byte[]> entries = new HashMap<>();
        try (ZipFile zip = new ZipFile(sent[0])) {
            for (ZipEntry entry : java.util.Collections.list(zip.entries())) {
                entries.put(entry.getName(), IOUtils.toByteArray(zip.getInputStream(entry)));
            }
        }
        // The zip holds only the picked file and a text file with the entered data.
        assertEquals(2, entries.size());
        assertArrayEquals(DATS, entries.get("FILES/dats.zip"));
        // Each field is a label line and a value line, each ending in CRLF, followed by a blank
        // line. The observation ends without a line break.
        assertEquals("Empresa: \r\nACME\r\n\r\nLogin: \r\njoao\r\n\r\nVersao: \r\n5.2\r\n\r\nRevision: \r\n812\r\n\r\n"
                + "Observação: \r\nsem sincronizar", new String(entries.get("FILES/DADOS.txt"), StandardCharsets.UTF_8));

        // Confirming the success dialog finishes SendActivity.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(send.isFinishing());
    }

    @Test
    public void sendDatsShowsTheFailureWhenTheServerDoesNotAnswer() throws Exception {
        SendActivity send = openSend();
        ((EditText) send.findViewById(R.id.observacao)).setText("teste");
        // A port that was bound and then closed has no listener, so the upload fails with a
        // refused connection.
        try (ServerSocket socket = new ServerSocket(0)) {
            FTPUtil.host = "localhost:" + socket.getLocalPort();
        }
        send.findViewById(R.id.btnSend).performClick();
        // The failure dialog shows the exception text. Nothing is uploaded and the screen stays
        // open.
        waitFor(() -> String.valueOf(dialogMessage()).contains("Connection refused"));
        assertEquals(0, ftp.list().length);
        assertFalse(send.isFinishing());
    }

    @Test
    public void sendOwnLogZipsTheLogFolderOnlyOnceTheAppHasLogged() throws Exception {
        File log = new File(main.getExternalFilesDir("LOG"), "log_wssuport.txt");
        // With no log file yet, the menu item reports that there is nothing to send.
        Files.deleteIfExists(log.toPath());
        shadowOf(main).clickMenuItem(R.id.send_log_wssuport);
        waitFor(() -> "N\u00e3o exite arquivo de log.".equals(dialogMessage()));
        assertEquals(0, ftp.list().length);

        // Logging through Timber creates the log file in level/tag: message form. With no tag set,
        // the tag prints as null.
        timber.log.Timber.w("falha ao sincronizar");
        assertTrue(log.exists());
        shadowOf(main).clickMenuItem(R.id.send_log_wssuport);
        waitFor(() -> string(R.string.enviado_sucesso).equals(dialogMessage()));

        File[] sent = ftp.listFiles();
        assertEquals(1, sent.length);
        // Log uploads are named with a bracketed date and time followed by wssupport_log.zip,
        // unlike data uploads.
        assertTrue(sent[0].getName(), sent[0].getName().matches("\\[\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d] wssupport_log\\.zip"));
        try (ZipFile zip = new ZipFile(sent[0])) {
            // The log file sits in the zip under its LOG folder name.
            String logged = new String(IOUtils.toByteArray(zip.getInputStream(zip.getEntry("LOG/log_wssuport.txt"))), StandardCharsets.UTF_8);
            assertTrue(logged, logged.contains("W/null: falha ao sincronizar"));
        }
    }
}
