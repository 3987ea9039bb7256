/*
 * Wraps text in two layers of Base64 with a fixed marker between them, and reverses that wrapping.
 */
package fr.belmerix.gind.generic.application.utils;

import java.util.Base64;

public class GindCrypto {

    public static String encrypt(String message) {
        // Inner encoding first, then the marker is prepended and the whole is encoded again.
        String cryptedMessage = Base64.getEncoder().encodeToString(new String("gind_crypto_" + Base64.getEncoder().encodeToString(message.getBytes())).getBytes());
        return cryptedMessage;
    }

    public static String decrypt(String cryptedMessage) {
        // Undoes encrypt in reverse order; input that is not valid Base64 makes the decoder throw
        // IllegalArgumentException.
        return new String(Base64.getDecoder().decode(new String(Base64.getDecoder().decode(cryptedMessage)).replace("gind_crypto_", "")));
    }
}
