// Example host: the XSRF token of a session, made on first use.
package examplehost;

import com.atlassian.sal.api.xsrf.XsrfTokenAccessor;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import java.util.UUID;

public class HostXsrfTokenAccessor implements XsrfTokenAccessor {
    private static final String ATTRIBUTE = "examplehost.xsrfToken";

    @Override
    public String getXsrfToken(HttpServletRequest request, HttpServletResponse response, boolean create) {
        // The token is kept in the session and the response argument is ignored, whereas SAL's
        // accessor takes the response so that a newly made token can be set as a cookie.
        HttpSession session = request.getSession(create);
        if (session == null) {
            return null;
        }
        Object token = session.getAttribute(ATTRIBUTE);
        if (token == null && create) {
            token = UUID.randomUUID().toString();
            session.setAttribute(ATTRIBUTE, token);
        }
        return token == null ? null : token.toString();
    }
}
