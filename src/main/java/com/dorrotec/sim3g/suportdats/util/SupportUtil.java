/*
 * Finds which app from EPackageAppSupport is installed, caches its package name in APP_PACKAGE,
 * and builds action names by appending fixed suffixes to it. It also reads string resources and
 * builds time-stamped file names. Every action getter goes through getPackageApp, so the first
 * such call does the package lookup.
 */
package com.dorrotec.sim3g.suportdats.util;

import android.content.Context;
import android.content.pm.PackageManager;

import com.dorrotec.sim3g.suportdats.enums.EPackageAppSupport;

import java.text.SimpleDateFormat;
import java.util.Date;

import timber.log.Timber;

public class SupportUtil
{
    private static String APP_PACKAGE = null;
    private static String ACTION_RETURN_DATS = ".ACTION_RETURN_DATS";
    private static String ACTION_RETURN_LOG = ".ACTION_RETURN_LOG";
    private static String ACTION_RETURN_TANIUS = ".ACTION_RETURN_TANIUS";
    private static String ACTION_RETURN_DELETE = ".ACTION_RETURN_DELETE";
    private static String ACTION_RETURN_VERSION = ".ACTION_RETURN_VERSION";

    /**
     * A found name is cached for good. When nothing is found, APP_PACKAGE stays null, the lookup
     * repeats on every call, and the action getters return strings such as null.ACTION_RETURN_LOG.
     */
    private static String getPackageApp(Context context)
    {
        if (APP_PACKAGE != null)
        {
            return APP_PACKAGE;
        }

        PackageManager pm = context.getPackageManager();

        // the first installed package from EPackageAppSupport is used
        for (EPackageAppSupport e : EPackageAppSupport.values())
        {
            try
            {
                // Throws NameNotFoundException when the package is not installed; the break keeps
                // the first hit, so enum order sets the priority.
                pm.getPackageInfo(e.getPackageName(), 0);
                APP_PACKAGE = e.getPackageName();
                break;
            }
            catch (PackageManager.NameNotFoundException ex)
            {
                ex.printStackTrace();
                Timber.e(ex, ex.getMessage());
            }
        }

        if (APP_PACKAGE == null)
        {
            Timber.w("Não está instalado uma aplicação com pacote definido no EPackageAppSupport. As funções como enviar dats e logs não irão funcionar.");
        }

        return APP_PACKAGE;
    }

    public static String getActionReturnDats(Context context)
    {
        return getPackageApp(context) + ACTION_RETURN_DATS;
    }

    public static String getActionReturnLog(Context context)
    {
        return getPackageApp(context) + ACTION_RETURN_LOG;
    }

    public static String getActionReturnTanius(Context context)
    {
        return getPackageApp(context) + ACTION_RETURN_TANIUS;
    }

    public static String getActionReturnDelete(Context context)
    {
        return getPackageApp(context) + ACTION_RETURN_DELETE;
    }

    public static String getActionReturnVersion(Context context)
    {
        return getPackageApp(context) + ACTION_RETURN_VERSION;
    }

    public static String getMsg(int msgId, Context context)
    {
        return context.getResources().getString(msgId);
    }

    public static String getNewNameFile(String nomeEmpresa, String nomeUser, String identificador)
    {
        // Gives names like empresa_user_yyyy-MM-dd_HH-mm-ss_id, with the current local time in the
        // middle.
        return nomeEmpresa + "_" + nomeUser + "_" + simpleDate() + "_" + identificador;
    }

    private static String simpleDate()
    {
        // The pattern uses no colons or slashes, so the result fits in a file name.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
        return sdf.format(new Date());
    }
}
