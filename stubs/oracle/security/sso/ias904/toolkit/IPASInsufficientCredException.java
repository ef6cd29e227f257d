/* Stand-in for the Oracle SSO server's toolkit, which no registry serves (see README); not the real class. */
package oracle.security.sso.ias904.toolkit;

public class IPASInsufficientCredException extends Exception {

    public IPASInsufficientCredException(String message) {
        super(message);
    }
}
