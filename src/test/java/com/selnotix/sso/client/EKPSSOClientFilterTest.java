/*
 * End-to-end tests of EKPSSOClientFilter in an embedded Jetty server on a free port, with
 * AppServlet as the application behind it. Every request goes through HttpTestClient, which sends
 * only the cookies a test passes. A request without a JSESSIONID therefore starts a new session,
 * and isUserChanged has no earlier user to compare against. Token cookies are checked by passing
 * them to KeyDescriptor.descriptUsername. One test swaps the JVM-wide TokenGenerator to mint an
 * expired token.
 */
package com.selnotix.sso.client;

import static org.junit.Assert.*;

import com.selnotix.sso.client.token.TokenGenerator;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.EnumSet;

import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** LRToken sign-on through EKPSSOClientFilter as the example's web.xml joins it, with the example's configuration. */
public class EKPSSOClientFilterTest {

    /**
     * Relative to the working directory the tests run in.
     */
    private static final String KEY_FILE = "example/lrtoken.key";

    private static Server server;

    private static String base;

    /** The application: ?login=NAME logs NAME in; shows the current user and whether it changed. */
    public static class AppServlet extends HttpServlet {
        protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
            EKPSSOUserData userData = EKPSSOUserData.getInstance();
            if (request.getParameter("login") != null)
                userData.setCurrentUsername(request.getParameter("login"));
            response.getWriter().print(userData.getCurrentUsername() + " changed=" + userData.isUserChanged());
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        server = new Server(0);
        // SESSIONS enables HttpSession, which EKPSSOContext needs for its values kept across
        // requests.
        ServletContextHandler context = new ServletContextHandler(server, "/", ServletContextHandler.SESSIONS);
        // One filter over every path, so both servlet paths pass through the SSO chain.
        context.addFilter(EKPSSOClientFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
        context.addServlet(AppServlet.class, "/index.jsp");
        context.addServlet(AppServlet.class, "/logout.jsp");
        server.start();
        // Port 0 lets Jetty pick a free port, and the host is localhost, the domain the token
        // cookie is expected to carry.
        base = "http://localhost:" + server.getURI().getPort();
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    private static String login(String name) throws Exception {
        HttpTestClient response = HttpTestClient.get(base + "/index.jsp?login=" + name, null);
        // Without a session cookie the request has no previous user, so a login here always
        // reports changed=true.
        assertEquals(name + " changed=true", response.body);
        // The returned token lets later requests arrive already signed in.
        return response.cookie("LRToken");
    }

    @Test
    public void applicationLogInSetsTheCookie() throws Exception {
        HttpTestClient response = HttpTestClient.get(base + "/index.jsp?login=alice", null);
        assertEquals("alice changed=true", response.body);
        String headers = response.setCookies.toString();
        // setCookies.toString() joins all headers into one bracketed list, so the pattern is
        // wrapped in .* to match inside it. 256 hex digits are 128 bytes.
        assertTrue(headers, headers.matches(".*LRToken=[0-9a-f]{256}; Path=/; Domain=localhost.*"));
        assertEquals("alice", KeyDescriptor.descriptUsername(response.cookie("LRToken")));
    }

    @Test
    public void cookieLogsTheUserInAndChangesOncePerSession() throws Exception {
        String token = login("alice");
        HttpTestClient first = HttpTestClient.get(base + "/index.jsp", "LRToken=" + token);
        // The token alone, in a new session, gives alice with changed=true because that session
        // had no previous user.
        assertEquals("alice changed=true", first.body);
        String session = "JSESSIONID=" + first.cookie("JSESSIONID");
        HttpTestClient next = HttpTestClient.get(base + "/index.jsp", "LRToken=" + token + "; " + session);
        // The filter recorded alice in this session after the first request, so the same user now
        // reports no change and no new token cookie is issued.
        assertEquals("alice changed=false", next.body);
        assertNull(next.cookie("LRToken"));
    }

    @Test
    public void logoutDeletesTheCookie() throws Exception {
        HttpTestClient response = HttpTestClient.get(base + "/logout.jsp", "LRToken=" + login("alice"));
        // The test expects /logout.jsp to leave no user and to delete the token with an empty
        // value and Max-Age=0.
        assertEquals("null changed=false", response.body);
        assertEquals("", response.cookie("LRToken"));
        assertTrue(response.setCookies.toString().contains("Max-Age=0"));
    }

    @Test
    public void hostOutsideTheDomainGetsOnlyTheMessage() throws Exception {
        HttpTestClient response = HttpTestClient.get(base.replace("localhost", "127.0.0.1") + "/index.jsp?login=alice", null);
        // The body is the message alone, so AppServlet's output never appears and no token is
        // issued.
        assertEquals("Please open this system through its domain name: localhost", response.body);
        assertNull(response.cookie("LRToken"));
    }

    @Test
    public void badTokensLeaveNoUser() throws Exception {
        String token = login("alice");
        // Changes the eleventh hex digit: '0' becomes '1' and any other digit becomes '0', so the
        // string always differs.
        String tampered = token.substring(0, 10) + (token.charAt(10) == '0' ? '1' : '0') + token.substring(11);
        HttpTestClient response = HttpTestClient.get(base + "/index.jsp", "LRToken=" + tampered);
        assertEquals("null changed=false", response.body);
        assertNull(response.cookie("LRToken"));

        // made with the example's keys but a negative maxAge, then the example's key file loaded again
        File expiredKeys = File.createTempFile("expired", ".key");
        expiredKeys.deleteOnExit();
        // Properties.load keeps the last value of a repeated key, so the appended maxAge=-60
        // overrides the file's own.
        Files.write(expiredKeys.toPath(), (new String(Files.readAllBytes(Paths.get(KEY_FILE)), "UTF-8") + "\nmaxAge=-60\n").getBytes("UTF-8"));
        TokenGenerator.loadFromKeyFile(expiredKeys.getPath());
        String expired = TokenGenerator.getInstance().generateTokenByUserName("alice").toString();
        // loadFromKeyFile replaces the single static instance for the whole JVM, so the example
        // keys are back before the server handles the request.
        TokenGenerator.loadFromKeyFile(KEY_FILE);
        response = HttpTestClient.get(base + "/index.jsp", "LRToken=" + expired);
        assertEquals("null changed=false", response.body);
        // Unlike the tampered token, the expired one is expected to be cleared with an empty
        // cookie.
        assertEquals("", response.cookie("LRToken"));
    }

    @Test
    public void secondUserReplacesTheCookie() throws Exception {
        HttpTestClient response = HttpTestClient.get(base + "/index.jsp?login=bob", "LRToken=" + login("alice"));
        // The alice token arrives in a new session, so bob is reported as changed and the cookie
        // is reissued for bob.
        assertEquals("bob changed=true", response.body);
        assertEquals("bob", KeyDescriptor.descriptUsername(response.cookie("LRToken")));
    }
}
