/*
 * Appends one line per log call, with date, level letter, tag and message, to a text file in the
 * app's log folder. init must set that file before writeLog runs.
 */
package com.dorrotec.sim3g.suportdats.log;

import android.content.Context;
import android.util.Log;

import com.dorrotec.sim3g.suportdats.util.FileUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Appends the app's log to LOG/log_wssuport.txt, the file SendLogFTP sends.
 */
public class LogWriter {

    /**
     * Indexed by the android.util.Log priority, so VERBOSE (2) gives "V" and ASSERT (7) gives "A".
     * Indexes 0 and 1 are not log levels and give an empty letter.
     */
    private static final String[] LEVELS = {"", "", "V", "D", "I", "W", "E", "A"};
    private static File logFile;

    public static void init(Context context) {
        logFile = new File(FileUtil.getScopoLogDir(context), "log_wssuport.txt");
    }

    /**
     * Synchronized on the class so that concurrent calls append whole lines one at a time.
     */
    public static synchronized void writeLog(int priority, String tag, String message, Throwable t) {
        String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());
        try (PrintWriter writer = new PrintWriter(new FileWriter(logFile, true))) {
            // Timber has already appended t's stack trace to message.
            writer.println(date + " " + LEVELS[priority] + "/" + tag + ": " + message);
        } catch (Exception e) {
            // Any failure, including an index outside LEVELS, is only reported to Logcat and the
            // line is lost.
            Log.e("LogWriter", e.getMessage(), e);
        }
    }
}
