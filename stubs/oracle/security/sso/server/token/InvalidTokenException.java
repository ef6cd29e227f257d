/* Stand-in for the Oracle SSO server's toolkit, which no registry serves (see README); not the real class. */
package oracle.security.sso.server.token;

public class InvalidTokenException extends Exception {

    public InvalidTokenException(String message) {
        super(message);
    }
}
