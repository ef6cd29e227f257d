/* Stand-in for a CAS server (a sign-in service, see README): log-in by user name only, CAS 1.0 validation. */
package standin;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * /login?service=...&amp;username=... issues a one-time ticket and redirects to the service with it;
 * without a user name it shows a form. /validate?ticket=...&amp;service=... answers CAS 1.0.
 */
public class CasServer extends HttpServlet {

    /** Ticket to {service, user name}; a ticket is removed when it is validated. */
    private final Map<String, String[]> tickets = new HashMap<>();

    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String service = request.getParameter("service");
        if ("/login".equals(request.getPathInfo())) {
            String username = request.getParameter("username");
            if (username == null || username.isEmpty()) {
                response.setContentType("text/html;charset=UTF-8");
                response.getWriter().println("<form method=\"post\">CAS user name: <input name=\"username\"> <input type=\"submit\"></form>");
                return;
            }
            String ticket = "ST-" + UUID.randomUUID();
            synchronized (tickets) {
                tickets.put(ticket, new String[] {service, username});
            }
            response.sendRedirect(service + (service.indexOf('?') < 0 ? "?" : "&") + "ticket=" + ticket);
        } else if ("/validate".equals(request.getPathInfo())) {
            String[] issued;
            synchronized (tickets) {
                issued = tickets.remove(request.getParameter("ticket"));
            }
            response.setContentType("text/plain;charset=UTF-8");
            if (issued != null && issued[0].equals(service))
                response.getWriter().print("yes\n" + issued[1] + "\n");
            else
                response.getWriter().print("no\n\n");
        } else {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
        }
    }

    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        doGet(request, response);
    }
}
