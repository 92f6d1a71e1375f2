/*
 * Builds the record an authentication tracker keeps of a request, copying its details but putting
 * a marker in place of the values of credential-bearing headers and parameters.
 */
package com.priritor.samlwrapper.api;

import com.priritor.samlwrapper.api.tracker.RequestInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public final class Utils {

    /**
     * These are compared with the header name lower-cased, so "Cookie" and "AUTHORIZATION" both
     * match.
     */
    private static final List<String> HIDDEN_HEADERS = List.of("cookie", "authorization");
    private static final String HIDDEN = "(hidden)";

    private Utils() {
    }

    /**
     * What a tracker keeps of a request: time, method, URL, query, remote address, headers and
     * parameters. Cookies, the Authorization header and parameters named like a password are not kept.
     */
    public static RequestInfo getRequestInfo(HttpServletRequest req) {
        RequestInfo info = new RequestInfo();
        info.setTimestamp(System.currentTimeMillis());
        info.setMethod(req.getMethod());
        info.setUrl(String.valueOf(req.getRequestURL()));
        info.setQueryString(req.getQueryString());
        info.setRemoteAddress(req.getRemoteAddr());
        // The servlet API lets a container answer null here when it does not allow access to
        // header names; no headers are then kept.
        if (req.getHeaderNames() != null) {
            for (String name : Collections.list(req.getHeaderNames())) {
                List<String> values = HIDDEN_HEADERS.contains(name.toLowerCase(Locale.ROOT))
                        ? List.of(HIDDEN) : Collections.list(req.getHeaders(name));
                info.getHeaders().put(name, values);
            }
        }
        for (Map.Entry<String, String[]> parameter : req.getParameterMap().entrySet()) {
            // A parameter whose name holds "password" in any case, such as "newPassword", gets
            // only the marker; others get their values copied into a new mutable list.
            List<String> values = parameter.getKey().toLowerCase(Locale.ROOT).contains("password")
                    ? List.of(HIDDEN) : new ArrayList<>(List.of(parameter.getValue()));
            info.getParameters().put(parameter.getKey(), values);
        }
        return info;
    }
}
