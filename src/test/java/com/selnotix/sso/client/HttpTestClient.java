/*
 * Minimal HTTP client for the tests. It makes one GET through HttpURLConnection and records the
 * status, the whole body, the Location header and every Set-Cookie header for later checks.
 */
package com.selnotix.sso.client;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/** Test helper: one GET that sends only the given Cookie header and follows no redirect. */
public class HttpTestClient {

    public int status;
    public String body;
    public String location;
    public List<String> setCookies = new ArrayList<String>();

    public static HttpTestClient get(String url, String cookie) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are not followed, so tests can assert 301 and 302 statuses and read their
        // Location.
        conn.setInstanceFollowRedirects(false);
        if (cookie != null)
            conn.setRequestProperty("Cookie", cookie);
        HttpTestClient response = new HttpTestClient();
        response.status = conn.getResponseCode();
        // HttpURLConnection throws from getInputStream for error statuses, so bodies of 4xx and
        // 5xx responses are read from the error stream.
        InputStream in = response.status < 400 ? conn.getInputStream() : conn.getErrorStream();
        // \A matches only at the start of input, so the first token is the whole stream, and an
        // empty body gives "".
        Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
        response.body = scanner.hasNext() ? scanner.next() : "";
        response.location = conn.getHeaderField("Location");
        if (conn.getHeaderFields().get("Set-Cookie") != null)
            response.setCookies.addAll(conn.getHeaderFields().get("Set-Cookie"));
        return response;
    }

    /** The value that a Set-Cookie header of this response gives the named cookie, or null. */
    public String cookie(String name) {
        for (String header : setCookies) {
            if (header.startsWith(name + "="))
                return header.substring(name.length() + 1).split(";")[0];
        }
        return null;
    }
}
