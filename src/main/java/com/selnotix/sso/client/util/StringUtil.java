/*
 * String helpers: emptiness tests, literal replacement, a path check relative to the application,
 * and lowercase hex conversion of byte arrays.
 */
package com.selnotix.sso.client.util;

import javax.servlet.http.HttpServletRequest;

public class StringUtil {

    public static boolean isNull(String str) {
        return str == null || str.length() == 0;
    }

    public static boolean isNotNull(String str) {
        return !isNull(str);
    }

    /**
     * 将src中所有的find替换为to（按字面替换）
     */
    public static String replace(String src, String find, String to) {
        return src.replace(find, to);
    }

    /**
     * 请求在应用内的路径（不含上下文路径）是否以path开头
     */
    public static boolean checkPath(HttpServletRequest request, String path) {
        if (isNull(path))
            return false;
        // Strips the context path first: context "/app" and URI "/app/sso/login" give
        // "/sso/login", which starts with "/sso".
        return request.getRequestURI().substring(request.getContextPath().length()).startsWith(path);
    }

    public static String toHexString(byte[] bytes) {
        StringBuffer sb = new StringBuffer(bytes.length * 2);
        for (int i = 0; i < bytes.length; i++) {
            // Each byte becomes two lowercase digits, high nibble first, so byte -1 gives "ff".
            // The & 0xF keeps the sign bits that >> copies in out of the digit.
            sb.append(Character.forDigit((bytes[i] >> 4) & 0xF, 16));
            sb.append(Character.forDigit(bytes[i] & 0xF, 16));
        }
        return sb.toString();
    }

    public static byte[] toBytes(String hex) {
        // An odd-length string drops its last character, so "abc" gives one byte, 0xab.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++)
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        return bytes;
    }
}
