/* Stand-in for the Oracle SSO server's toolkit, which no registry serves (see README); not the real class. */
package oracle.security.sso.server.conf;

/** A partner application registered with the SSO server. */
public class PartnerConfiguration {

    private final String successUrl;

    public PartnerConfiguration(String successUrl) {
        this.successUrl = successUrl;
    }

    public String getSuccessUrl() {
        return successUrl;
    }
}
