// Example host: the request the current thread serves, for the host services that tell the logged-in user without
// being handed the request (the issue tracker's, wiki's and CI server's); HostAuthenticationFilter sets it.
package examplehost;

import javax.servlet.http.HttpServletRequest;

public final class HostCurrentRequest {
    private static final ThreadLocal<HttpServletRequest> current = new ThreadLocal<>();

    private HostCurrentRequest() {
    }

    public static void set(HttpServletRequest request) {
        current.set(request);
    }

    public static void clear() {
        current.remove();
    }

    /** The name of the user logged in for the request the current thread serves, or null. */
    public static String userName() {
        HttpServletRequest request = current.get();
        return request == null ? null : HostUserManager.remoteUserName(request);
    }
}
