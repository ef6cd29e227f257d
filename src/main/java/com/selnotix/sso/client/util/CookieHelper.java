/*
 * Reads and writes cookies by name on servlet requests and responses.
 */
package com.selnotix.sso.client.util;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CookieHelper {

    /**
     * 取cookie的值，没有时返回null
     */
    public static String getCookie(HttpServletRequest request, String name) {
        Cookie[] cookies = request.getCookies();
        if (cookies != null) {
            for (int i = 0; i < cookies.length; i++) {
                // If the request carries several cookies with this name, the first one wins.
                if (cookies[i].getName().equals(name))
                    return cookies[i].getValue();
            }
        }
        return null;
    }

    /**
     * 在当前应用的上下文路径下设置cookie
     */
    public static void setCookieValue(HttpServletRequest request, HttpServletResponse response, String name, String value) {
        // No max age or domain is set, so the cookie lasts for the browser session and goes only
        // to the host that set it.
        Cookie cookie = new Cookie(name, value);
        String path = request.getContextPath();
        // The root context has an empty context path, so the cookie then gets "/".
        cookie.setPath(StringUtil.isNull(path) ? "/" : path);
        response.addCookie(cookie);
    }
}
