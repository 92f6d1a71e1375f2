// Host stand-in: bamboo's holder of the request the current thread serves.
package com.atlassian.bamboo.util;

import javax.servlet.http.HttpServletRequest;

public final class RequestCacheThreadLocal {
    private static final ThreadLocal<HttpServletRequest> REQUEST = new ThreadLocal<>();

    private RequestCacheThreadLocal() {
    }

    public static HttpServletRequest getRequest() {
        return REQUEST.get();
    }

    public static void update(HttpServletRequest request) {
        REQUEST.set(request);
    }
}
