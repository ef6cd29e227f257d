/* Stand-in for the Oracle SSO server's toolkit, which no registry serves (see README); not the real class. */
package oracle.security.sso.ias904.toolkit;

/** The user that a plug-in authenticated, and the URL that was requested. */
public class IPASUserInfo {

    private final String userName;

    private String requestedURL;

    public IPASUserInfo(String userName) {
        this.userName = userName;
    }

    public String getUserName() {
        return userName;
    }

    public void setRequestedURL(String requestedURL) {
        this.requestedURL = requestedURL;
    }

    public String getRequestedURL() {
        return requestedURL;
    }
}
