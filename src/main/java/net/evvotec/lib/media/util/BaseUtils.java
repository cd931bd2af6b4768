package net.evvotec.lib.media.util;

import android.content.Context;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.nio.charset.Charset;

import net.evvotec.util.Utils;

/**
 * Small helpers of the media library: hashing for signed stream URLs, and toasts.
 */
public class BaseUtils {

    /** The MD5 digest of the UTF-8 bytes of text, as 32 lower-case hex digits. */
    public static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(Charset.forName("UTF-8")));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Android runtime has MD5.
            throw new IllegalStateException(e);
        }
    }

    /** Shows a short toast on the UI thread; context must be an Activity, and null shows nothing. */
    public static void showNotifyToast(Context context, int resId) {
        if (context == null) {
            return;
        }
        Utils.showNotifyToast(context, resId);
    }
}
