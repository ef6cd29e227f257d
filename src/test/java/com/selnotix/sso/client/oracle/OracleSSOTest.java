/*
 * Integration tests of SSOFilter, SSOAuthenticator and SSOServerLogin, with CasServer and
 * UsernameConvertServer served from the same Jetty instance. An inner user, marked by the
 * isInnerUser cookie, is redirected to CAS and comes back with a ticket. The authenticator
 * validates that ticket and converts the name through /convert. An outer user signs in with a user
 * name and password instead. The last test also drives the authenticator directly with its own
 * sso-config.properties on a temporary class loader, and checks that SSOFilter refuses to start
 * without its init parameters.
 */
package com.selnotix.sso.client.oracle;

import static org.junit.Assert.*;

import com.selnotix.sso.client.HttpTestClient;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.EnumSet;

import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import oracle.security.sso.ias904.toolkit.IPASInsufficientCredException;
import standin.CasServer;
import standin.SSOServerLogin;
import standin.UsernameConvertServer;

/**
 * SSOFilter and the SSOAuthenticator plug-in as the example's web.xml joins them, with the stand-ins,
 * on port 8080 where the example's configuration points.
 */
public class OracleSSOTest {

    private static final String BASE = "http://localhost:8080";

    /**
     * Cookie that marks a request as coming from an inner user.
     */
    private static final String INNER = "isInnerUser=true";

    private static Server server;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Plays sso/jsp/index.jsp. */
    public static class IndexServlet extends HttpServlet {
        protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
            SSOAuthenticator authenticator = new SSOAuthenticator();
            // Prints the origin URL and the request URL separated by a space, so one body shows
            // both.
            response.getWriter().print(authenticator.getOriginUrl(request) + " " + authenticator.getUrl(request));
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        server = new Server(8080);
        ServletContextHandler context = new ServletContextHandler(server, "/");
        // One holder mapped to two paths, so both share the CAS login URL and server name
        // parameters.
        FilterHolder filter = new FilterHolder(SSOFilter.class);
        filter.setInitParameter(SSOFilter.LOGIN_INIT_PARAM, BASE + "/cas/login");
        filter.setInitParameter(SSOFilter.SERVERNAME_INIT_PARAM, "localhost:8080");
        context.addFilter(filter, "/sso/auth", EnumSet.of(DispatcherType.REQUEST));
        context.addFilter(filter, "/sso/jsp/index.jsp", EnumSet.of(DispatcherType.REQUEST));
        ServletHolder login = new ServletHolder(SSOServerLogin.class);
        // The login servlet loads SSOAuthenticator by class name through its plugin parameter.
        login.setInitParameter("plugin", SSOAuthenticator.class.getName());
        context.addServlet(login, "/sso/auth");
        context.addServlet(login, "/sso/login");
        // the plug-in reached without SSOFilter in front
        context.addServlet(login, "/plugin");
        context.addServlet(IndexServlet.class, "/sso/jsp/index.jsp");
        context.addServlet(CasServer.class, "/cas/*");
        context.addServlet(UsernameConvertServer.class, "/convert");
        server.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    @Test
    public void indexPageMarksInnerUsersAndShowsTheOriginUrl() throws Exception {
        // Expects the index page to set isInnerUser=true. The origin URL should be the site root
        // index.jsp, and the second value the full request URL with its query.
        HttpTestClient response = HttpTestClient.get(BASE + "/sso/jsp/index.jsp?site2pstoretoken=S1~x", null);
        assertEquals("true", response.cookie("isInnerUser"));
        assertEquals("http://localhost:8080/index.jsp http://localhost:8080/sso/jsp/index.jsp?site2pstoretoken=S1~x", response.body);
        // With the ~ removed from site2pstoretoken, the origin URL is null.
        assertTrue(HttpTestClient.get(BASE + "/sso/jsp/index.jsp?site2pstoretoken=S1x", null).body.startsWith("null "));
    }

    @Test
    public void innerUserWithoutTicketIsSentToCas() throws Exception {
        HttpTestClient response = HttpTestClient.get(BASE + "/sso/auth?site2pstoretoken=S1~x", INNER);
        assertEquals(301, response.status);
        // The service parameter is the full request URL percent-encoded, with ~ written as %7E.
        assertEquals(BASE + "/cas/login?service=http%3A%2F%2Flocalhost%3A8080%2Fsso%2Fauth%3Fsite2pstoretoken%3DS1%7Ex", response.location);
    }

    private static String casLogin(String username) throws Exception {
        String service = "http%3A%2F%2Flocalhost%3A8080%2Fsso%2Fauth%3Fsite2pstoretoken%3DS1%7Ex";
        // CasServer answers the login with a redirect, and its Location is the service URL with a
        // ticket added.
        return HttpTestClient.get(BASE + "/cas/login?service=" + service + "&username=" + username, null).location;
    }

    @Test
    public void casTicketLogsTheConvertedUserInOnce() throws Exception {
        String back = casLogin("alice");
        assertTrue(back, back.startsWith(BASE + "/sso/auth?site2pstoretoken=S1~x&ticket="));
        HttpTestClient response = HttpTestClient.get(back, INNER);
        assertEquals(200, response.status);
        // The converted name alice.local is shown, and the requested URL appears HTML-escaped,
        // with & written as &amp;.
        assertTrue(response.body, response.body.contains("user: alice.local") && response.body.contains("requested URL: " + back.replace("&", "&amp;")));

        response = HttpTestClient.get(back, INNER);
        // Using the same ticket a second time fails validation, so a ticket works only once.
        assertEquals(401, response.status);
        assertTrue(response.body.contains("ERROR: CAS-ticket validation"));

        // carol comes back unconverted, and the following < shows that the name ends there.
        assertTrue(HttpTestClient.get(casLogin("carol"), INNER).body.contains("user: carol<"));

        // a service URL without a query gets the ticket as its first parameter
        back = HttpTestClient.get(BASE + "/cas/login?service=http%3A%2F%2Flocalhost%3A8080%2Fsso%2Fauth&username=alice", null).location;
        // The ticket appended with ? still validates, and alice is converted as before.
        assertTrue(HttpTestClient.get(back, INNER).body.contains("user: alice.local<"));
        // an error page of the conversion server is no user name
        assertNull(new SSOAuthenticator().getHttpResponseContent(BASE + "/nothing"));
    }

    @Test
    public void outerUsersLogInWithTheServersPassword() throws Exception {
        String url = BASE + "/sso/auth?site2pstoretoken=S1~x";
        // Without the inner-user cookie the user name and password parameters are checked; bob
        // with bob-secret succeeds.
        assertTrue(HttpTestClient.get(url + "&ssousername=bob&password=bob-secret", null).body.contains("user: bob<"));
        assertEquals(401, HttpTestClient.get(url + "&ssousername=bob&password=wrong", null).status);
        HttpTestClient response = HttpTestClient.get(url, null);
        assertEquals(302, response.status);
        // A request with no credentials at all is redirected to the login page with a message.
        assertTrue(response.location, response.location.startsWith(BASE + "/sso/login?message="));
    }

    @Test
    public void missingSettingsAndTicketsAreRefused() throws Exception {
        // /plugin bypasses SSOFilter, so an inner user arrives without a ticket and is refused
        // with 401.
        HttpTestClient response = HttpTestClient.get(BASE + "/plugin?site2pstoretoken=S1~x", INNER);
        assertEquals(401, response.status);
        assertTrue(response.body.contains("CAS-ticket missing"));

        // without open_internal_external_function every user is an inner user
        File config = folder.newFile("sso-config.properties");
        // Sets the CAS server, turns debug off and gives the conversion settings, with no
        // open_internal_external_function key.
        Files.write(config.toPath(), ("CASURLFilter.cas.server=" + BASE + "/cas\nshowDebug=false\nUsernameConvertFilter.serverAddress=x\n"
                + "UsernameConvertFilter.localKey=y\n").getBytes("UTF-8"));
        // A proxy request that returns null for every call, so it carries no ticket, cookie or
        // parameter.
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {HttpServletRequest.class}, (proxy, method, args) -> null);
        ClassLoader original = Thread.currentThread().getContextClassLoader();
        // With a null parent, sso-config.properties can only be found in the temporary folder.
        Thread.currentThread().setContextClassLoader(new URLClassLoader(new URL[] {folder.getRoot().toURI().toURL()}, null));
        try {
            new SSOAuthenticator().authenticate(request);
            fail("authenticated without a ticket");
        } catch (IPASInsufficientCredException expected) {
            assertTrue(expected.getMessage().contains("CAS-ticket missing"));
        } finally {
            // Restored so that later tests load the regular configuration.
            Thread.currentThread().setContextClassLoader(original);
        }

        // Port 0 avoids a clash with the main server on 8080.
        Server unconfigured = new Server(0);
        new ServletContextHandler(unconfigured, "/").addFilter(SSOFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
        try {
            unconfigured.start();
            fail("SSOFilter started without its init parameters");
        } catch (Exception expected) {
            // Startup is expected to fail with a message naming web.xml.
            assertTrue(expected.getMessage().contains("must be set in web.xml"));
        } finally {
            // Stopped in finally whether or not start failed.
            unconfigured.stop();
        }
    }
}
