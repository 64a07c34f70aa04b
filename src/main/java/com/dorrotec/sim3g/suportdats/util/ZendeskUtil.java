/*
 * Reads the first line of a support file, decrypts it with Encrypt.dencrypt and splits it to get a
 * company key, a department or a chat key. It also holds key name strings for user, client and
 * settings values. The three readers repeat the same steps. They return null when the file does
 * not exist, when its first line is missing or blank, or when any step throws, and the exception
 * is logged through Timber.
 */
package com.dorrotec.sim3g.suportdats.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

import timber.log.Timber;

public class ZendeskUtil
{
    /**
     * ACCOUNT_KEY and TOKEN_FIREBASE get no value in this class; the other fields hold key names
     * as fixed strings.
     */
    public static String ACCOUNT_KEY;
    public static String TOKEN_FIREBASE;
    public static String SIM3GNOME = "sim3g.usuario.nome";
    public static String SIM3GEMAIL = "sim3g.usuario.email";
    public static String SIM3GLOGIN = "sim3g.usuario.login";
    public static String SIM3GCLIENTE = "sim3g.cliente";
    public static String SIM3SYNCURL = "sim3g.sync.url";
    public static String SIM3GTANIUSFILEDIR = "sim3g.tanius.file.dir";
    public static String SIM3GTELEFONE = "sim3g.usuario.telefone";
    public static String SIM3GVERSION = "sim3g.version";
    public static String SIM3GOPENCHAT = "openchat";



    public static String getEmpresaNameKey(File fileSupport)
    {
        String key = null;
        BufferedReader reader = null;
        String supportUser = null;

        try
        {
            if (!fileSupport.exists())
            {
                return key;
            }

            FileInputStream fis = new FileInputStream(fileSupport);
            reader = new BufferedReader(new InputStreamReader(fis));
            // Only the first line is used; trimming it and skipping an empty line avoids
            // decrypting nothing.
            supportUser = reader.readLine();
            reader.close();
            supportUser = supportUser != null ? supportUser.trim() : null;

            if (supportUser != null && !supportUser.isEmpty())
            {
                // dencrypt returns null on failure, which makes contains throw; the catch below
                // then logs the exception and null is returned.
                supportUser = Encrypt.dencrypt(supportUser);

                // Two layouts are read: fields separated by '#', where the key is field 0, or text
                // before the first '-'. A#B#C#D gives A, and A-B-C also gives A.
                if (supportUser.contains("#"))
                {
                    key = supportUser.split("#")[0];
                }
                else
                {
                    key = supportUser.split("-")[0];
                }
            }
        }
        catch (Exception e)
        {
            Timber.e(e, e.getMessage());
        }

        return key;
    }

    public static String getDepartamento(File fileSupport)
    {
        String departamento = null;
        BufferedReader reader = null;
        String supportUser = null;

        try
        {
            if (!fileSupport.exists())
            {
                return departamento;
            }

            FileInputStream fis = new FileInputStream(fileSupport);
            reader = new BufferedReader(new InputStreamReader(fis));
            supportUser = reader.readLine();
            reader.close();
            supportUser = supportUser != null ? supportUser.trim() : null;

            if (supportUser != null && !supportUser.isEmpty())
            {
                supportUser = Encrypt.dencrypt(supportUser);

                if (supportUser.contains("#"))
                {
                    // The department is field 3 when at least four '#' fields exist, else field 0.
                    // A#B#C#D gives D, A#B#C gives A, and A-B-C gives A.
                    if (supportUser.split("#").length > 3)
                    {
                        departamento = supportUser.split("#")[3];
                    }
                    else
                    {
                        departamento = supportUser.split("#")[0];
                    }
                }
                else
                {
                    departamento = supportUser.split("-")[0];
                }
            }
        }
        catch (Exception e)
        {
            Timber.e(e, e.getMessage());
        }

        return departamento;
    }

    public static String getChatKey(File fileSupport)
    {
        String key = null;
        BufferedReader reader = null;
        String supportUser = null;

        try
        {
            if (!fileSupport.exists())
            {
                return key;
            }

            FileInputStream fis = new FileInputStream(fileSupport);
            reader = new BufferedReader(new InputStreamReader(fis));
            supportUser = reader.readLine();
            reader.close();
            supportUser = supportUser != null ? supportUser.trim() : null;

            if (supportUser != null && !supportUser.isEmpty())
            {
                supportUser = Encrypt.dencrypt(supportUser);

                if (supportUser.contains("#"))
                {
                    // Field 2 of the '#' layout; fewer than three fields throw
                    // ArrayIndexOutOfBoundsException, which is caught and gives null.
                    key = supportUser.split("#")[2];
                }
                else
                {
                    // Everything after the first '-', so A-B-C gives B-C; with no '-', indexOf is
                    // -1 and the whole string is returned.
                    key = supportUser.substring(supportUser.indexOf('-') + 1);
                }
            }
        }
        catch (Exception e)
        {
            Timber.e(e, e.getMessage());
        }

        return key;
    }
}
