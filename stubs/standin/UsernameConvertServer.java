/* Stand-in for the user name conversion server behind UsernameConvertFilter.serverAddress (see README). */
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** ?usernames=NAME answers the name that usernames.properties maps it to, or ERROR_ and a reason. */
public class UsernameConvertServer extends HttpServlet {

    private final Properties mapping = new Properties();

    public void init() throws ServletException {
        try (InputStream in = UsernameConvertServer.class.getResourceAsStream("usernames.properties")) {
            mapping.load(in);
        } catch (IOException e) {
            throw new ServletException(e);
        }
    }

    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String username = request.getParameter("usernames");
        String converted = mapping.getProperty(username == null ? "" : username);
        response.setContentType("text/plain;charset=UTF-8");
        response.getWriter().print(converted != null ? converted : "ERROR_unknown user name: " + username);
    }
}
