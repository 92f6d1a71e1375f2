// Host stand-in: acegi's security context of the current thread, which the CI server keeps besides its session.
package org.acegisecurity.context;

/**
 * Only clearContext exists here; acegi also has getContext and setContext.
 */
public final class SecurityContextHolder {
    private static final ThreadLocal<Object> context = new ThreadLocal<>();

    private SecurityContextHolder() {
    }

    public static void clearContext() {
        context.remove();
    }
}
