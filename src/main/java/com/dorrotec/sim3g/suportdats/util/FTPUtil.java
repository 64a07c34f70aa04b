package com.dorrotec.sim3g.suportdats.util;

import android.content.Context;

import com.dorrotec.sim3g.suportdats.controller.DatsController;
import com.dorrotec.sim3g.suportdats.model.Login;

/**
 * The support SFTP server. host is "server:port"; MainActivity replaces it from the config_ip file
 * or the edit-server dialog.
 */
public class FTPUtil
{
    public static String host = "localhost:2222";

    private static final Login LOGIN = new Login("suporte", "suporte");

    public static boolean isOnline(Context context)
    {
        return DatsController.isOnline(context);
    }

    public static boolean servidorOn()
    {
        return DatsController.servidorOn(host, LOGIN);
    }

    public static void sendFile(String path) throws Exception
    {
        DatsController.sendFile(host, LOGIN, path);
    }
}
