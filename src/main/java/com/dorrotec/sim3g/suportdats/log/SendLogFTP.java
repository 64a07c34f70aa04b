/*
 * Packs the support log folder into a timestamped zip and uploads it over FTP, showing progress
 * and result dialogs on the activity. Send does its blocking work on whatever thread calls it, so
 * Start runs it on a new thread. Every dialog change is posted to the UI thread through
 * runOnUiThread, so the dialogs appear in the order Send issues them. One static progress dialog
 * is shared by all instances: each startProgress replaces that reference, and closeProcess
 * dismisses only the dialog it points to when it runs.
 */
package com.dorrotec.sim3g.suportdats.log;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;

import com.dorrotec.sim3g.suportdats.R;
import com.dorrotec.sim3g.suportdats.util.FTPUtil;
import com.dorrotec.sim3g.suportdats.util.FileUtil;
import com.dorrotec.sim3g.suportdats.util.SupportUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import timber.log.Timber;

public class SendLogFTP {

    private final String FILE_LOG_NAME = "wssupport_log.zip";
    private Activity mActivity;
    private static ProgressDialog progress;


    public SendLogFTP(Activity activity) {
        this.mActivity = activity;
    }

    public void Send() {
        try {

            // The upload goes ahead only when this text log exists in the scoped log directory;
            // otherwise the else branch tells the user there is no log.
            File logFile = new File(FileUtil.getScopoLogDir(mActivity).getPath() + "/log_wssuport.txt");

            if (logFile.exists()) {
                try {

                    startProgress(SupportUtil.getMsg(R.string.verificando, mActivity), SupportUtil.getMsg(R.string.verificando_conect, mActivity));
                    // When the device is offline nothing more happens here; the finally block
                    // dismisses the checking dialog and no message is shown.
                    if (FTPUtil.isOnline(mActivity)) {
                        closeProcess();

                        // Clears the scoped temp directory before a new archive is built; the zip
                        // itself is written to the temp-files directory.
                        FileUtil.deleteDir(FileUtil.getScopoTempDir (mActivity));

                        startProgress(SupportUtil.getMsg(R.string.compactando, mActivity), SupportUtil.getMsg(R.string.compactando, mActivity) + SupportUtil.getMsg(R.string.tres_pontos, mActivity));

                        String dataNow = "[" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date()) + "]";

                        // The name is the bracketed timestamp, a space, then the fixed file name,
                        // giving the form [yyyy-MM-dd HH:mm:ss] wssupport_log.zip.
                        File zipFile = new File (FileUtil.getScopoTempFilesDir(mActivity), String.format("%s %s",dataNow,FILE_LOG_NAME));

                        if (startZipFile(FileUtil.getScopoLogDir(mActivity), zipFile.getPath())) {
                            closeProcess();
                            startProgress(SupportUtil.getMsg(R.string.enviando, mActivity), SupportUtil.getMsg(R.string.enviando, mActivity) + SupportUtil.getMsg(R.string.tres_pontos, mActivity));
                            FTPUtil.sendFile(zipFile.getPath());
                            showDialog(SupportUtil.getMsg(R.string.enviado_sucesso, mActivity));
                        }
                    }
                } catch (Exception ex) {
                    // A failure while checking, zipping or sending is shown to the user with the
                    // exception message and logged to Timber; the outer catch below only logs.
                    ex.printStackTrace();
                    showDialog(ex.getMessage());
                    Timber.e(ex, ex.getMessage());
                } finally {
                    closeProcess();
                }
            } else {
                showDialog("N\u00e3o exite arquivo de log.");
                Timber.w("N\u00e3o exite arquivo de log.");
            }

        } catch (Exception e) {
            Timber.e(e,e.getMessage());
        }
    }


    public void Start() {
        new Thread(this::Send).start();
    }

    public void startProgress(String title, String message) {
        mActivity.runOnUiThread(() -> {
            progress = ProgressDialog.show(mActivity, title, message, true);
        });
    }

    public void closeProcess() {
        mActivity.runOnUiThread(() -> {
            if (progress != null && progress.isShowing()) {
                progress.dismiss();
            }
        });
    }

    public void showDialog(String message) {
        mActivity.runOnUiThread(() -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton(SupportUtil.getMsg(R.string.ok, mActivity), (dialog, id) -> {

                    });
            AlertDialog alert = builder.create();
            alert.show();
        });
    }

    /**
     * Returns false after telling the user when the log directory is missing or has no files, so
     * Send skips the upload; otherwise the whole directory is zipped into pathZip and true is
     * returned.
     */
    private boolean startZipFile(File logDir, String pathZip) throws Exception {
        if (!logDir.exists() || logDir.listFiles().length == 0) {
            showDialog(SupportUtil.getMsg(R.string.pasta_nao_existe, mActivity));
            return false;
        } else {
            FileUtil.zipFolder(pathZip, Arrays.asList(logDir));
        }
        return true;
    }
}
