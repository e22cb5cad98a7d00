/*
 * Stand-in for the Fyber SDK's signature helper: a response is signed by the SHA-1, in hex, of
 * its content followed by the key.
 */
package com.fyber.utils;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SignatureHelper {
    public static SignatureHelper create() {
        return new SignatureHelper();
    }

    public String sign(String content, String key) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1")
                    .digest((content + key).getBytes(StandardCharsets.UTF_8));
            return String.format("%040x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
