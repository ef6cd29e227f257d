/* Stand-in for the Oracle SSO server's toolkit, which no registry serves (see README); not the real class. */
package oracle.security.sso.server.auth;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import oracle.security.sso.server.conf.ConfigurationException;
import oracle.security.sso.server.conf.PartnerConfiguration;

/** The server's partner configuration, read from partners.properties (site ID = success URL). */
public class AuthUtil {

    public static final AuthUtil confReader = new AuthUtil();

    private final Properties partners = new Properties();

    private AuthUtil() {
        try (InputStream in = AuthUtil.class.getResourceAsStream("partners.properties")) {
            partners.load(in);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public PartnerConfiguration getPartnerConfiguration(String siteID) throws ConfigurationException {
        String successUrl = partners.getProperty(siteID);
        if (successUrl == null)
            throw new ConfigurationException("Unknown partner site: " + siteID);
        return new PartnerConfiguration(successUrl);
    }
}
