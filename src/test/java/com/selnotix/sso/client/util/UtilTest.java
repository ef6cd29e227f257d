/*
 * Tests the helpers in this package without a servlet container. An embedded JDK HTTP server
 * checks HttpCilentHelper.getHttpResponseContent. A fake web-application folder, reached through a
 * swapped context class loader, checks FileUtil's path lookups. The StringUtil cases use fixed
 * values and a proxy-backed HttpServletRequest.
 */
package com.selnotix.sso.client.util;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import javax.servlet.http.HttpServletRequest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UtilTest {

    /**
     * JUnit creates a fresh directory for each test and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void httpResponseContentIsTheTrimmedBodyWhateverTheStatus() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                // The body echoes the query between spaces and a newline. For example, "  u=alice
                // \n" must come back as "u=alice", which shows that the helper trims.
                byte[] body = ("  " + exchange.getRequestURI().getQuery() + " \n").getBytes("UTF-8");
                exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/missing") ? 404 : 200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        server.start();
        try {
            String base = "http://localhost:" + server.getAddress().getPort();
            assertEquals("u=alice", HttpCilentHelper.getHttpResponseContent(base + "/found?u=alice"));
            assertEquals("u=bob", HttpCilentHelper.getHttpResponseContent(base + "/missing?u=bob"));
        } finally {
            // This stops at once, in finally, so the server thread ends even when an assertion
            // fails.
            server.stop(0);
        }
    }

    @Test
    public void webContentPathIsTheApplicationFolder() throws Exception {
        // This is the class-file resource name, e.g. com/selnotix/sso/client/util/FileUtil.class.
        String resource = FileUtil.class.getName().replace('.', '/') + ".class";
        // The space in "my app" becomes %20 in the loader's resource URL. The expected plain path
        // only matches if the lookup decodes it.
        File app = folder.newFolder("my app");
        File classes = new File(app, "WEB-INF/classes/" + resource);
        classes.getParentFile().mkdirs();
        // An empty file is enough, because the resource only has to be found under
        // WEB-INF/classes, not loaded.
        classes.createNewFile();
        File jar = new File(app, "WEB-INF/lib/sso.jar");
        jar.getParentFile().mkdirs();
        JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
        // The jar holds one empty entry with the same name, for the WEB-INF/lib case.
        out.putNextEntry(new ZipEntry(resource));
        out.close();

        // The current loader is kept so that finally can restore it for later tests.
        ClassLoader original = Thread.currentThread().getContextClassLoader();
        try {
            // A null parent stops the resource from being found in the test's own build output.
            // Only the temporary folder can supply it.
            Thread.currentThread().setContextClassLoader(
                    new URLClassLoader(new URL[] {new File(app, "WEB-INF/classes").toURI().toURL()}, null));
            assertEquals(app.getPath(), FileUtil.getWebContentPath());
            Thread.currentThread().setContextClassLoader(new URLClassLoader(new URL[] {jar.toURI().toURL()}, null));
            assertEquals(app.getPath(), FileUtil.getPath2());
        } finally {
            Thread.currentThread().setContextClassLoader(original);
        }
    }

    @Test
    public void stringRules() {
        // Every occurrence is replaced, not just the first.
        assertEquals("a/alice/b/alice", StringUtil.replace("a/${U}/b/${U}", "${U}", "alice"));
        // 15 needs a leading zero ("0f"). -1 and -128 check the negative bytes as ff and 80, and
        // 127 gives 7f.
        byte[] bytes = {0, 15, -1, -128, 127};
        assertEquals("000fff807f", StringUtil.toHexString(bytes));
        assertArrayEquals(bytes, StringUtil.toBytes("000fff807f"));
    }

    /** checkPath compares the path inside the application, without its context path. */
    @Test
    public void checkPathUsesThePathInsideTheApplication() {
        assertTrue(StringUtil.checkPath(request("/app", "/app/logout.jsp"), "/logout"));
        assertFalse(StringUtil.checkPath(request("/app", "/app/logout.jsp"), "/app"));
        assertFalse(StringUtil.checkPath(request("/app", "/app/index.jsp"), "/logout"));
        // An empty pattern is expected to give false.
        assertFalse(StringUtil.checkPath(request("", "/logout.jsp"), ""));
    }

    /**
     * The proxy answers getContextPath with contextPath and every other method with uri. Only
     * calls that return a String therefore work on this request.
     */
    private static HttpServletRequest request(final String contextPath, final String uri) {
        return (HttpServletRequest) Proxy.newProxyInstance(UtilTest.class.getClassLoader(), new Class<?>[] {HttpServletRequest.class},
                (proxy, method, args) -> method.getName().equals("getContextPath") ? contextPath : uri);
    }
}
