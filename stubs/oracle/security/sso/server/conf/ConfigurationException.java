/* Stand-in for the Oracle SSO server's toolkit, which no registry serves (see README); not the real class. */
package oracle.security.sso.server.conf;

public class ConfigurationException extends Exception {

    public ConfigurationException(String message) {
        super(message);
    }
}
