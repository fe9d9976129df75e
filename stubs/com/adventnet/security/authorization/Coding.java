// Stand-in for the host platform class com.adventnet.security.authorization.Coding: not the vendor code. Reversible password coding (XOR with a fixed key, hex text).
package com.adventnet.security.authorization;

import java.nio.charset.StandardCharsets;

public class Coding {
    private static final byte[] KEY = "OpmCodingKey".getBytes(StandardCharsets.US_ASCII);

    public static String convertToNewBase(String plain) {
        if (plain == null) {
            return null;
        }
        byte[] b = plain.getBytes(StandardCharsets.UTF_8);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < b.length; i++) {
            sb.append(String.format("%02x", (b[i] ^ KEY[i % KEY.length]) & 0xff));
        }
        return sb.toString();
    }

    /** Inverse of convertToNewBase (used where a stored password is read back, e.g. ProxyServer.properties). */
    public static String convertFromNewBase(String coded) {
        if (coded == null) {
            return null;
        }
        byte[] b = new byte[coded.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) (Integer.parseInt(coded.substring(2 * i, 2 * i + 2), 16) ^ KEY[i % KEY.length]);
        }
        return new String(b, StandardCharsets.UTF_8);
    }
}
