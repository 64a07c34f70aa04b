/*
 * Routes Timber logging into LogWriter. initialize plants a ReleaseTree, and for each message that
 * tree calls LogWriter.init with the stored context and then writeLog. Timber keeps every planted
 * tree, so calling initialize twice writes each message twice. DebugTree does the same and also
 * passes the message to Timber.DebugTree's logcat output.
 */
package com.dorrotec.sim3g.suportdats.log;

import android.content.Context;

import timber.log.Timber;

public class TimberInitializer {
    public static void initialize(Context context) {
        Timber.plant(new ReleaseTree (context));
    }

    private static class DebugTree extends Timber.DebugTree {

        private Context context;

        public DebugTree(Context context) {
            this.context = context;
        }

        @Override
        protected void log(int priority, String tag, String message, Throwable t) {

           LogWriter.init(this.context);
           LogWriter.writeLog(priority,tag,message,t);
           super.log(priority, tag, message, t);
        }
    }

    private static class ReleaseTree extends Timber.Tree {

        private Context context;

        public ReleaseTree(Context context) {
            this.context = context;
        }

        @Override
        protected void log(int priority, String tag, String message, Throwable t) {

            LogWriter.init(this.context);
            LogWriter.writeLog(priority,tag,message,t);
        }
    }
}
