/* Stand-in for the Oracle SSO server's toolkit, which no registry serves (see README); not the real class. */
package oracle.security.sso.server.auth;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import oracle.security.sso.ias904.toolkit.IPASAuthException;
import oracle.security.sso.ias904.toolkit.IPASAuthInterface;
import oracle.security.sso.ias904.toolkit.IPASInsufficientCredException;
import oracle.security.sso.ias904.toolkit.IPASUserInfo;

/**
 * The server's own name/password log-in: ssousername and password checked against
 * users.properties (user = password).
 */
public class SSOServerAuth implements IPASAuthInterface {

    private final Properties users = new Properties();

    public SSOServerAuth() {
        try (InputStream in = SSOServerAuth.class.getResourceAsStream("users.properties")) {
            users.load(in);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public IPASUserInfo authenticate(HttpServletRequest request) throws IPASAuthException, IPASInsufficientCredException {
        String username = request.getParameter("ssousername");
        String password = request.getParameter("password");
        if (username == null || username.isEmpty() || password == null)
            throw new IPASInsufficientCredException("Please enter your user name and password");
        if (!password.equals(users.getProperty(username)))
            throw new IPASAuthException("Wrong user name or password");
        IPASUserInfo userInfo = new IPASUserInfo(username);
        userInfo.setRequestedURL(request.getRequestURL() + (request.getQueryString() == null ? "" : "?" + request.getQueryString()));
        return userInfo;
    }

    /** The log-in form (the host's /sso/login), carrying the message and the partner's token. */
    public URL getUserCredentialPage(HttpServletRequest request, String message) {
        try {
            String token = request.getParameter("site2pstoretoken");
            return new URL(request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort()
                    + request.getContextPath() + "/sso/login?message=" + URLEncoder.encode(message, "UTF-8")
                    + "&site2pstoretoken=" + URLEncoder.encode(token == null ? "" : token, "UTF-8"));
        } catch (MalformedURLException | UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
