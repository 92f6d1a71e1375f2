// Example host: logs the principal of a successful authentication into the session (HostUserManager.SESSION_USER).
package examplehost;

import com.atlassian.sal.api.auth.AuthenticationListener;
import com.atlassian.sal.api.auth.Authenticator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class HostAuthenticationListener implements AuthenticationListener {
    @Override
    public void authenticationSuccess(Authenticator.Result result, HttpServletRequest request, HttpServletResponse response) {
        request.getSession(true).setAttribute(HostUserManager.SESSION_USER, result.getPrincipal().getName());
    }
}
