// Example host: authenticates requests as the host would, by HTTP basic against the user store or by the
// user in the session, and logs a user in through POST /login (form fields os_username, os_password).
package examplehost;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Optional;

public class HostAuthenticationFilter implements Filter {
    private final HostUserStore store;

    public HostAuthenticationFilter(HostUserStore store) {
        this.store = store;
    }

    @Override
    public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) req;
        HttpServletResponse response = (HttpServletResponse) resp;
        String authorization = request.getHeader("Authorization");
        if (authorization != null && authorization.regionMatches(true, 0, "Basic ", 0, 6)) {
            String decoded = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
            int colon = decoded.indexOf(':');
            Optional<HostUserStore.StoredUser> user = colon < 0 ? Optional.empty()
                    : store.authenticate(decoded.substring(0, colon), decoded.substring(colon + 1));
            if (!user.isPresent()) {
                response.setHeader("WWW-Authenticate", "Basic realm=\"example host\"");
                response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Wrong user name or password");
                return;
            }
            request.setAttribute(HostUserManager.REQUEST_USER, user.get().name);
        }
        if ("/login".equals(request.getServletPath()) && "POST".equals(request.getMethod())) {
            Optional<HostUserStore.StoredUser> user = store.authenticate(String.valueOf(request.getParameter("os_username")),
                    String.valueOf(request.getParameter("os_password")));
            if (!user.isPresent()) {
                response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Wrong user name or password");
                return;
            }
            request.getSession(true).setAttribute(HostUserManager.SESSION_USER, user.get().name);
            HostWebSudoManager.passwordEntered(request.getSession());
            String base = request.getRequestURL().toString().replaceFirst("(https?://[^/]+).*", "$1");
            response.sendRedirect(Optional.ofNullable(request.getParameter("os_destination"))
                    .filter(d -> d.startsWith("/") && !d.startsWith("//") || d.startsWith(base + "/")).orElse("/"));
            return;
        }
        HostCurrentRequest.set(request);
        try {
            chain.doFilter(req, resp);
        } finally {
            HostCurrentRequest.clear();
        }
    }
}
