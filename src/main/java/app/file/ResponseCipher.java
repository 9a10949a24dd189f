/*
 * Single static helper that turns the Base64 server reply into text; a wrong key or damaged data
 * surfaces as an exception from the cipher.
 */
package app.file;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts the config server's answer: Base64(iv || ciphertext), AES/CBC/PKCS5Padding with the
 * key = SHA-256 of the key string's UTF-8 bytes.
 */
public class ResponseCipher {

    public static String decrypt(String text, String key) throws Exception {
        byte[] data = Base64.decode(text.trim(), Base64.DEFAULT);
        // 16 bytes or fewer would be the IV alone, with no ciphertext.
        if (data.length <= 16) {
            throw new Exception("Invalid response");
        }
        // SHA-256 always yields 32 bytes, so any key string gives an AES-256 key.
        byte[] keyBytes = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyBytes, "AES"),
                new IvParameterSpec(Arrays.copyOfRange(data, 0, 16)));
        // Example: 48 decoded bytes give a 16-byte IV and 32 bytes of ciphertext, decrypted from
        // offset 16.
        byte[] plain = cipher.doFinal(data, 16, data.length - 16);
        return new String(plain, StandardCharsets.UTF_8);
    }
}
