/* Stand-in for the platform's AES helper: Base64 AES tokens, keyed by the GIND_AES_KEY setting (no key: the token is Base64 text). */
package fr.belmerix.gind.commons.utils.crypt;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AES {

    public String decrypt(String token) throws Exception {
        byte[] data = Base64.getDecoder().decode(token.trim());
        String secret = System.getProperty("gind.aes.key", System.getenv("GIND_AES_KEY"));
        if (secret == null || secret.isEmpty()) {
            return new String(data, StandardCharsets.UTF_8);
        }
        byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(secret.getBytes(StandardCharsets.UTF_8)), 16);
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
        return new String(cipher.doFinal(data), StandardCharsets.UTF_8);
    }
}
