/*
 * Keeps the ids, channel id and action names for chat notifications, and offers helpers for the
 * default notification sound, a resized icon bitmap and the class name of the activity on top of
 * the current task.
 */
package com.dorrotec.sim3g.suportdats.util;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;

import java.util.List;

public class NotificationUtil
{
    public static final int ID_CHAT_MESSAGE_NOTIFICATION = 1;
    public static final int ID_CHAT_FOREGROUND_NOTIFICATION = 2;
    public static final String ID_CHANNEL = "ID_CHANNEL_WSSUPPORT";

    public static final String ACTION_CHAT_MESSAGE_NOTIFICATION = "ACTION_CHAT_MESSAGE_NOTIFICATION";
    public static final String ACTION_CHAT_FOREGROUND_NOTIFICATION = "ACTION_CHAT_FOREGROUND_NOTIFICATION";

    public static Uri getDefaultAlarmSound()
    {
        return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
    }

    public static Bitmap createIcon(Context context, int drawable, int width, int heigth)
    {
        Bitmap iconSource = BitmapFactory.decodeResource(context.getResources(), drawable);
        // Filtering is off, so the resize uses nearest-neighbour sampling rather than smoothing.
        return Bitmap.createScaledBitmap(iconSource, width, heigth, false);
    }

    public static String getActivityAtual(Context context)
    {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Asks for one task, the most recent; get(0) throws if the list comes back empty.
        List<ActivityManager.RunningTaskInfo> taskInfo = manager.getRunningTasks(1);
        ComponentName nomeActivity = taskInfo.get(0).topActivity;
        return nomeActivity.getClassName();
    }
}
