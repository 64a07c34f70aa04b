/*
 * Turns strings into Base64 text with AES under the fixed key below, and turns such text back into
 * strings. Each call builds its own key spec and cipher, so calls share nothing but the key. Any
 * failure is logged to both the Android log and Timber, and the method returns null instead of
 * throwing.
 */
package com.dorrotec.sim3g.suportdats.util;

import android.util.Base64;
import android.util.Log;

import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import timber.log.Timber;

public class Encrypt
{
    // 16-byte AES key
    private static final byte[] key = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
    private static final String algorithm = "AES";

    public static String encrypt(String text)
    {
        try
        {
            Key key = new SecretKeySpec(Encrypt.key, algorithm);
            Cipher cipher = Cipher.getInstance(algorithm);
            cipher.init(Cipher.ENCRYPT_MODE, key);
            // The text is converted with the platform default charset, and Base64.DEFAULT wraps
            // the output with line breaks.
            String encryptedValue = Base64.encodeToString(cipher.doFinal(text.getBytes()), Base64.DEFAULT);
            return encryptedValue;
        }
        catch (Exception e)
        {
            Log.e("support", e.getMessage(), e);
            Timber.e(e, e.getMessage());
        }
        return null;
    }

    public static String dencrypt(String text)
    {
        try
        {
            Key key = new SecretKeySpec(Encrypt.key, algorithm);
            Cipher cipher = Cipher.getInstance(algorithm);
            cipher.init(Cipher.DECRYPT_MODE, key);
            byte[] decodeValue = Base64.decode(text, Base64.DEFAULT);
            // Reverses encrypt step by step: Base64 first, then AES, then default-charset
            // decoding, so the input must come from encrypt with this same key.
            String decryptedValue = new String(cipher.doFinal(decodeValue));
            return decryptedValue;
        }
        catch (Exception e)
        {
            Log.e("support", e.getMessage(), e);
            Timber.e(e, e.getMessage());
        }
        return null;
    }
}
