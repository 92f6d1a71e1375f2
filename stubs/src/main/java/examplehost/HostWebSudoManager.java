// Example host: WebSudo: a request may do administrative actions if it brings the password (HTTP basic) or its session
// entered the password at the login form within the last 10 minutes; otherwise it is sent to the login form.
package examplehost;

import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.websudo.WebSudoManager;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;

public class HostWebSudoManager implements WebSudoManager {
    /** Session attribute: until when (epoch ms) the session may do administrative actions. */
    public static final String SESSION_WEBSUDO_UNTIL = "examplehost.webSudoUntil";
    private static final long WEBSUDO_MILLIS = 10 * 60 * 1000L;

    private final LoginUriProvider loginUriProvider;

    public HostWebSudoManager(LoginUriProvider loginUriProvider) {
        this.loginUriProvider = loginUriProvider;
    }

    /** The user of this session has just entered the password. */
    public static void passwordEntered(HttpSession session) {
        session.setAttribute(SESSION_WEBSUDO_UNTIL, System.currentTimeMillis() + WEBSUDO_MILLIS);
    }

    @Override
    public boolean canExecuteRequest(HttpServletRequest request) {
        if (request.getAttribute(HostUserManager.REQUEST_USER) != null) {
            return true;
        }
        HttpSession session = request.getSession(false);
        Object until = session == null ? null : session.getAttribute(SESSION_WEBSUDO_UNTIL);
        return until instanceof Long && (Long) until > System.currentTimeMillis();
    }

    @Override
    public void enforceWebSudoProtection(HttpServletRequest request, HttpServletResponse response) {
        String query = request.getQueryString();
        URI back = URI.create(request.getRequestURI() + (query == null ? "" : "?" + query));
        try {
            response.sendRedirect(loginUriProvider.getLoginUri(back).toASCIIString());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
