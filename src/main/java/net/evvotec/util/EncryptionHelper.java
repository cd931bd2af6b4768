/*
 * Encrypts text with Triple DES in CBC mode with PKCS5 padding and returns the ciphertext as
 * single-line Base64.
 */
package net.evvotec.util;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class EncryptionHelper {

    public static String encryptText(String txtData, String key, String iv) throws Exception {
        byte[] plaintext = txtData.getBytes();

        // Key and IV are the strings' default-charset bytes, and init throws if the cipher rejects
        // the key length or the 8-byte IV.
        SecretKeySpec tdesKey = new SecretKeySpec(key.getBytes(), "DESede");
        IvParameterSpec ivSpec = new IvParameterSpec(iv.getBytes());
        Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, tdesKey, ivSpec);
        byte[] crp = cipher.doFinal(plaintext);

        return Base64.encodeToString(crp, Base64.NO_WRAP);
    }
}
