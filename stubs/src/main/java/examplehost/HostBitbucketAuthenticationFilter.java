// Example host: the git server's authentication chain. A request that carries a user name (POST /login, HTTP basic)
// or comes without a logged-in user is offered to the add-on's HttpAuthenticationHandler beans in turn: the first
// user one returns is logged into the session (HostUserManager.SESSION_USER) and the success handlers are called; an
// AuthenticationException refuses the request after the failure handlers had their say; when no handler answers,
// the request goes on (to the password check of HostAuthenticationFilter). A logged-in session is checked with
// validateAuthentication: an ExpiredAuthenticationException that no failure handler takes ends the login and the
// request goes on as an anonymous one; /j_atl_security_logout calls the logout handlers and ends the login. The request's remote
// user is the logged-in user. It runs before HostAuthenticationFilter.
package examplehost;

import com.atlassian.bitbucket.auth.AuthenticationException;
import com.atlassian.bitbucket.auth.AuthenticationResult;
import com.atlassian.bitbucket.auth.ExpiredAuthenticationException;
import com.atlassian.bitbucket.auth.HttpAuthenticationContext;
import com.atlassian.bitbucket.auth.HttpAuthenticationFailureContext;
import com.atlassian.bitbucket.auth.HttpAuthenticationFailureHandler;
import com.atlassian.bitbucket.auth.HttpAuthenticationHandler;
import com.atlassian.bitbucket.auth.HttpAuthenticationSuccessContext;
import com.atlassian.bitbucket.auth.HttpAuthenticationSuccessHandler;
import com.atlassian.bitbucket.auth.HttpLogoutHandler;
import com.atlassian.bitbucket.user.ApplicationUser;
import com.atlassian.bitbucket.user.UserService;

import org.springframework.beans.factory.ListableBeanFactory;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class HostBitbucketAuthenticationFilter implements Filter {
    private final ListableBeanFactory beans;

    public HostBitbucketAuthenticationFilter(ListableBeanFactory beans) {
        this.beans = beans;
    }

    @Override
    public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest request = new HttpServletRequestWrapper((HttpServletRequest) req) {
            @Override
            public String getRemoteUser() {
                String name = HostUserManager.remoteUserName(this);
                return name != null ? name : super.getRemoteUser();
            }
        };
        HttpServletResponse response = (HttpServletResponse) resp;
        String username = null;
        String method = null;
        String authorization = request.getHeader("Authorization");
        if ("/login".equals(request.getServletPath()) && "POST".equals(request.getMethod())) {
            username = request.getParameter("os_username");
            method = "form";
        } else if (authorization != null && authorization.regionMatches(true, 0, "Basic ", 0, 6)) {
            String decoded = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
            username = decoded.contains(":") ? decoded.substring(0, decoded.indexOf(':')) : decoded;
            method = "basic";
        }
        HttpAuthenticationContext context = context(request, response, username, method);
        HttpSession session = request.getSession(false);
        String loggedIn = session == null ? null : (String) session.getAttribute(HostUserManager.SESSION_USER);

        if ("/j_atl_security_logout".equals(request.getServletPath()) && loggedIn != null) {
            ApplicationUser user = beans.getBean(UserService.class).getUserByName(loggedIn);
            for (HttpLogoutHandler handler : beans.getBeansOfType(HttpLogoutHandler.class).values()) {
                handler.logout(user, request, response);
            }
            session.removeAttribute(HostUserManager.SESSION_USER);
            if (!response.isCommitted()) {
                response.sendRedirect("/");
            }
            return;
        }
        try {
            if (loggedIn != null && username == null) {
                for (HttpAuthenticationHandler handler : beans.getBeansOfType(HttpAuthenticationHandler.class).values()) {
                    handler.validateAuthentication(context);
                }
            } else {
                // Handlers run in the order of the bean map here, while Bitbucket runs its
                // authentication handler modules in order of their weight.
                for (HttpAuthenticationHandler handler : beans.getBeansOfType(HttpAuthenticationHandler.class).values()) {
                    AuthenticationResult result = handler.performAuthentication(context);
                    if (result != null) {
                        request.getSession(true).setAttribute(HostUserManager.SESSION_USER, result.getUser().getName());
                        if (succeeded(request, response, result.getUser())) {
                            return;
                        }
                        break;
                    }
                }
            }
        } catch (AuthenticationException e) {
            if (session != null && loggedIn != null) {
                session.removeAttribute(HostUserManager.SESSION_USER);
            }
            if (failed(request, response, username, e)) {
                return;
            }
            if (!(e instanceof ExpiredAuthenticationException)) {
                response.sendError(HttpServletResponse.SC_UNAUTHORIZED, e.getMessage());
                return;
            }
        }
        chain.doFilter(request, response);
    }

    private boolean succeeded(HttpServletRequest request, HttpServletResponse response, ApplicationUser user) {
        HttpAuthenticationSuccessContext context = new HttpAuthenticationSuccessContext() {
            public HttpServletRequest getRequest() { return request; }
            public HttpServletResponse getResponse() { return response; }
            public ApplicationUser getUser() { return user; }
        };
        boolean handled = false;
        for (HttpAuthenticationSuccessHandler handler : beans.getBeansOfType(HttpAuthenticationSuccessHandler.class).values()) {
            handled = handler.onAuthenticationSuccess(context) || handled;
        }
        return handled;
    }

    private boolean failed(HttpServletRequest request, HttpServletResponse response, String username, AuthenticationException e) throws IOException {
        HttpAuthenticationFailureContext context = new HttpAuthenticationFailureContext() {
            public HttpServletRequest getRequest() { return request; }
            public HttpServletResponse getResponse() { return response; }
            public String getUsername() { return username; }
            public AuthenticationException getAuthenticationException() { return e; }
        };
        for (HttpAuthenticationFailureHandler handler : beans.getBeansOfType(HttpAuthenticationFailureHandler.class).values()) {
            if (handler.onAuthenticationFailure(context)) {
                return true;
            }
        }
        return false;
    }

    private static HttpAuthenticationContext context(HttpServletRequest request, HttpServletResponse response, String username, String method) {
        return new HttpAuthenticationContext() {
            public HttpServletRequest getRequest() { return request; }
            public HttpServletResponse getResponse() { return response; }
            public String getUsername() { return username; }
            public String getMethod() { return method; }
        };
    }
}
