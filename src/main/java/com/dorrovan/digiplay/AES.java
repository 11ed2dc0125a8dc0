package com.dorrovan.digiplay;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AES {
    /**
     * AES/ECB/PKCS5Padding with the key's UTF-8 bytes, so the key must be 16, 24 or 32 bytes.
     * Returns the cipher text as Base64 without line breaks, or null when it cannot encrypt.
     */
    public static String doEncryptedAES(String data, String key) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes("UTF-8"), "AES"));
            return Base64.encodeToString(cipher.doFinal(data.getBytes("UTF-8")), Base64.NO_WRAP);
        } catch (Exception e) {
            return null;
        }
    }
}
