/* Stand-in for the Oracle SSO server's toolkit, which no registry serves (see README); not the real class. */
package oracle.security.sso.ias904.toolkit;

import java.net.URL;

import javax.servlet.http.HttpServletRequest;

/** An authentication plug-in that the SSO server loads. */
public interface IPASAuthInterface {

    IPASUserInfo authenticate(HttpServletRequest request) throws IPASAuthException, IPASInsufficientCredException;

    URL getUserCredentialPage(HttpServletRequest request, String message);
}
