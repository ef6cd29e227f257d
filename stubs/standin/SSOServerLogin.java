/* Stand-in for the Oracle SSO server's log-in endpoint (the host program that loads the plug-in, see README). */
package standin;

import java.io.IOException;
import java.net.URL;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.security.sso.ias904.toolkit.IPASAuthException;
import oracle.security.sso.ias904.toolkit.IPASAuthInterface;
import oracle.security.sso.ias904.toolkit.IPASInsufficientCredException;
import oracle.security.sso.ias904.toolkit.IPASUserInfo;

/**
 * /sso/auth: creates the plug-in named by the init parameter "plugin" and authenticates through it.
 * /sso/login: the server's log-in form, which posts back to /sso/auth.
 */
public class SSOServerLogin extends HttpServlet {

    private IPASAuthInterface plugin;

    public void init() throws ServletException {
        try {
            plugin = (IPASAuthInterface) Class.forName(getInitParameter("plugin")).newInstance();
        } catch (ReflectiveOperationException e) {
            throw new ServletException(e);
        }
    }

    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        response.setContentType("text/html;charset=UTF-8");
        if ("/sso/login".equals(request.getServletPath())) {
            response.getWriter().println("<p>" + escape(request.getParameter("message")) + "</p><form method=\"post\" action=\"auth\">"
                    + "<input type=\"hidden\" name=\"site2pstoretoken\" value=\"" + escape(request.getParameter("site2pstoretoken")) + "\">"
                    + "User: <input name=\"ssousername\"> Password: <input type=\"password\" name=\"password\"> <input type=\"submit\"></form>");
            return;
        }
        try {
            IPASUserInfo user = plugin.authenticate(request);
            // This stub only prints the user name and requested URL after a successful log-in; it
            // sets no session and sends no redirect, whereas a real single sign-on server goes on
            // to sign the user in to the requesting application.
            response.getWriter().println("<p>user: " + escape(user.getUserName()) + "</p><p>requested URL: " + escape(user.getRequestedURL()) + "</p>");
        } catch (IPASInsufficientCredException e) {
            URL page = plugin.getUserCredentialPage(request, e.getMessage());
            if (page != null)
                response.sendRedirect(page.toString());
            else
                response.sendError(HttpServletResponse.SC_UNAUTHORIZED, e.getMessage());
        } catch (IPASAuthException e) {
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED, e.getMessage());
        }
    }

    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        doGet(request, response);
    }

    private static String escape(String text) {
        return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
