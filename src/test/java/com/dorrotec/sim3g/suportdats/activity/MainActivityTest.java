/*
 * Drives MainActivity under Robolectric, with HostApp standing in for the host app. Each test
 * clicks a button or menu item, answers the request that follows and checks the request's action
 * and code and the resulting dialog or view. Connection checks run against a real local SFTP
 * server in the background, so they poll the main looper through waitFor. FTPUtil.host is static
 * and shared by all tests, so setUp resets it before each activity starts.
 */
package com.dorrotec.sim3g.suportdats.activity;

import static com.dorrotec.sim3g.suportdats.HostApp.answer;
import static com.dorrotec.sim3g.suportdats.HostApp.dialogMessage;
import static com.dorrotec.sim3g.suportdats.HostApp.idle;
import static com.dorrotec.sim3g.suportdats.HostApp.string;
import static com.dorrotec.sim3g.suportdats.HostApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.text.Layout;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dorrotec.sim3g.suportdats.HostApp;
import com.dorrotec.sim3g.suportdats.R;
import com.dorrotec.sim3g.suportdats.util.FTPUtil;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;

import sftp.SupportSftpServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private MainActivity activity;

    @Before
    public void setUp() {
        // Installed first so the host app is present when the activity starts and sends its
        // key-check request.
        HostApp.install();
        // Reset because earlier tests leave their own host in this static field.
        FTPUtil.host = "localhost:2222";
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Takes the check-key request that every start sends, unanswered. */
    private void skipKeyCheck() {
        idle();
        // Dropping this request leaves only the ones a test triggers for answer to pick up.
        shadowOf(activity).getNextStartedActivityForResult();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    @Test
    public void startsAndRevealsChatWhenKeyIsChecked() {
        activity.getSupportActionBar().setTitle("WS");
        assertEquals("WS", ((androidx.appcompat.widget.Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        // The chat row stays hidden until the key check is answered with RESULT_OK.
        assertEquals(View.GONE, activity.findViewById(R.id.linearChat).getVisibility());

        // answer takes the start-up key-check request, whose action, type and code 16 are checked
        // below.
        ShadowActivity.IntentForResult request = answer(activity, Activity.RESULT_OK, new Intent());

        assertEquals("com.dorrotec.sim3g.ACTION_RETURN_TANIUS", request.intent.getAction());
        assertEquals("application/zip", request.intent.getType());
        assertEquals(16, request.requestCode);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.linearChat).getVisibility());
        for (int id : new int[] {R.id.btnApagar, R.id.btnEnviar, R.id.btnEnviarLog, R.id.btnOnline,
                R.id.btnChat, R.id.btnAtualizaVersion}) {
            // Every action button must be unclipped and must break its text only between words.
            assertShownWhole(activity.findViewById(id));
        }
        for (int word : new int[] {R.string.btn_apagar, R.string.btn_enviar, R.string.btn_enviar_log,
                R.string.btn_online, R.string.btn_chat}) {
            ArrayList<View> found = new ArrayList<>();
            activity.getWindow().getDecorView().findViewsWithText(found, string(word), View.FIND_VIEWS_WITH_TEXT);
            // Each label must appear in exactly one view, so none is missing or repeated.
            assertEquals(string(word), 1, found.size());
            assertShownWhole(found.get(0));
        }
    }

    /** The view lies whole inside the window, and a text breaks its lines only between words. */
    private static void assertShownWhole(View view) {
        Rect shown = new Rect();
        // A false return means the view is not visible at all. Equal width and height below mean
        // no part of it is cut off.
        assertTrue(view.getGlobalVisibleRect(shown));
        assertEquals(view.getWidth(), shown.width());
        assertEquals(view.getHeight(), shown.height());
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            Layout layout = ((TextView) view).getLayout();
            for (int line = 0; line < layout.getLineCount() - 1; line++) {
                // Each line but the last must end in a space. For example, with "ab cd" split
                // after "ab ", getLineEnd(0) is 3 and charAt(2) is ' '.
                assertEquals(text.toString(), ' ', text.charAt(layout.getLineEnd(line) - 1));
            }
        }
    }

    private AlertDialog askDelete() {
        click(R.id.btnApagar);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void deleteDatsAsksThenReportsTheHostsAnswer() {
        skipKeyCheck();
        // Cancelling the confirmation must start no request, hence the null below.
        askDelete().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        askDelete().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming sends ACTION_RETURN_DELETE with code 14, and a RESULT_OK answer shows the
        // success message.
        ShadowActivity.IntentForResult request = answer(activity, Activity.RESULT_OK, new Intent());
        assertEquals("com.dorrotec.sim3g.ACTION_RETURN_DELETE", request.intent.getAction());
        assertEquals(14, request.requestCode);
        assertEquals(string(R.string.dats_apagado_sucesso), dialogMessage());

        askDelete().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A RESULT_CANCELED answer with no data shows the deletion error instead.
        answer(activity, Activity.RESULT_CANCELED, null);
        assertEquals(string(R.string.erro_exclusao_arquivo), dialogMessage());
    }

    private void checkConnection(int expected) throws InterruptedException {
        // Clearing old dialogs stops a dialog with the same text from an earlier check from
        // satisfying the wait.
        ShadowAlertDialog.reset();
        click(R.id.btnOnline);
        waitFor(() -> string(expected).equals(dialogMessage()));
    }

    @Test
    public void checkConnectionTellsOnlineServerProblemAndOffline() throws Exception {
        int port;
        // Port 0 lets the system pick a free port, and the second server below reuses it.
        try (SupportSftpServer server = new SupportSftpServer(0, folder.newFolder().toPath())) {
            port = server.getPort();
            FTPUtil.host = "localhost:" + port;
            checkConnection(R.string.online);
            // A repeated check against the same server must still report online.
            checkConnection(R.string.online);
        }
        // A server at the same address that shows another host key is not the one first seen.
        try (SupportSftpServer other = new SupportSftpServer(port, folder.newFolder().toPath())) {
            checkConnection(R.string.problema_servidor);
        }
        // Binding a socket and closing it yields a port where nothing listens, so the connection
        // is refused and reported as a server problem.
        try (ServerSocket socket = new ServerSocket(0)) {
            FTPUtil.host = "localhost:" + socket.getLocalPort();
        }
        checkConnection(R.string.problema_servidor);

        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the check reports offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        checkConnection(R.string.offline);
    }

    @Test
    public void showVersionShowsRevisionOrClientAndCore() {
        skipKeyCheck();
        click(R.id.btnAtualizaVersion);
        // revision is passed as an int. With it, the text is the version, a newline and "Revision:
        // 7".
        Intent version = new Intent().putExtra("versao", "2.1").putExtra("revision", 7);
        ShadowActivity.IntentForResult request = answer(activity, Activity.RESULT_OK, version);
        assertEquals("com.dorrotec.sim3g.ACTION_RETURN_VERSION", request.intent.getAction());
        assertEquals(15, request.requestCode);
        TextView text = activity.findViewById(R.id.textVersion);
        assertEquals("2.1\nRevision: 7", text.getText().toString());
        assertEquals(View.VISIBLE, text.getVisibility());
        // After a successful answer, the version text shows and its button hides.
        assertEquals(View.GONE, activity.findViewById(R.id.btnAtualizaVersion).getVisibility());

        click(R.id.btnAtualizaVersion);
        // Without revision, the client and core versions fill two lines instead.
        answer(activity, Activity.RESULT_OK, new Intent().putExtra("versao", "2.1")
                .putExtra("versaoCliente", "1.4").putExtra("versaoCore", "3.0"));
        assertEquals("2.1\nCliente: 1.4\nCore: 3.0", text.getText().toString());

        click(R.id.btnAtualizaVersion);
        // A cancelled request shows the version error dialog.
        answer(activity, Activity.RESULT_CANCELED, null);
        assertEquals(string(R.string.erro_versao_sistema), dialogMessage());
    }

    private void editServer(String host) {
        shadowOf(activity).clickMenuItem(R.id.menu_edit);
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's view is the EditText, which starts filled with the current host.
        EditText input = (EditText) shadowOf(dialog).getView();
        assertEquals(FTPUtil.host, input.getText().toString());
        input.setText(host);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void editServerSavesHostReadBackOnlyWithPort() throws Exception {
        editServer("localhost:2200");
        assertEquals("localhost:2200", FTPUtil.host);
        File saved = activity.getFileStreamPath("config_ip");
        // The host is written to the private config_ip file exactly as typed.
        assertEquals("localhost:2200", new String(Files.readAllBytes(saved.toPath())));

        FTPUtil.host = "localhost:2222";
        // Resetting the static host and starting a new activity proves the value is read back from
        // the file.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("localhost:2200", FTPUtil.host);

        // A host without a port is still saved, but the next start leaves the default host in
        // place.
        editServer("semporta");
        assertEquals("semporta", new String(Files.readAllBytes(saved.toPath())));
        FTPUtil.host = "localhost:2222";
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("localhost:2222", FTPUtil.host);
    }
}
