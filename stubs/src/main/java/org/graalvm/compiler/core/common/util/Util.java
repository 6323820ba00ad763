/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.core.common.util;

public class Util {
    /** The bytes written as pairs of hex digits in the string. */
    public static byte[] hexStringToBytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
