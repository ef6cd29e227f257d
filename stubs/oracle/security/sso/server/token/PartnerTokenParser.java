/* Stand-in for the Oracle SSO server's toolkit, which no registry serves (see README); not the real class. */
package oracle.security.sso.server.token;

/** Reads a partner's site2pstoretoken: the site ID stands before the first '~'. */
public class PartnerTokenParser {

    public static String getSiteID(String token) throws InvalidTokenException {
        int index = token.indexOf('~');
        if (index < 0)
            throw new InvalidTokenException("Invalid site2pstoretoken: " + token);
        return token.substring(0, index);
    }
}
