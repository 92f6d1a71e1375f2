/*
 * Holds what is kept of one incoming request as a mutable bean: time, method, URL, query string,
 * remote address, headers and parameters. Headers and parameters each map a name to all of its
 * values. getUTCString formats the timestamp through TrackerUtil on each call, and toString builds
 * on it.
 */
package com.priritor.samlwrapper.api.tracker;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What a tracker keeps of one incoming request (see com.priritor.samlwrapper.api.Utils#getRequestInfo).
 * A plain bean, so it goes to and comes back from JSON.
 */
public class RequestInfo {

    private long timestamp;
    private String method;
    private String url;
    private String queryString;
    private String remoteAddress;
    /**
     * LinkedHashMap keeps names in the order they are added. Both setters store the given map
     * itself, and that map may be null.
     */
    private Map<String, List<String>> headers = new LinkedHashMap<>();
    private Map<String, List<String>> parameters = new LinkedHashMap<>();

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getQueryString() {
        return queryString;
    }

    public void setQueryString(String queryString) {
        this.queryString = queryString;
    }

    public String getRemoteAddress() {
        return remoteAddress;
    }

    public void setRemoteAddress(String remoteAddress) {
        this.remoteAddress = remoteAddress;
    }

    public Map<String, List<String>> getHeaders() {
        return headers;
    }

    public void setHeaders(Map<String, List<String>> headers) {
        this.headers = headers;
    }

    public Map<String, List<String>> getParameters() {
        return parameters;
    }

    public void setParameters(Map<String, List<String>> parameters) {
        this.parameters = parameters;
    }

    public String getUTCString() {
        // Not stored: derived from timestamp on every call, so it follows setTimestamp.
        return TrackerUtil.toUTCString(timestamp);
    }

    public void setUTCString(String utcString) {
        // derived from the timestamp; accepted so that JSON written by getUTCString reads back
    }

    @Override
    public String toString() {
        // Joins time, method and URL with spaces; an unset method or URL prints as null.
        return getUTCString() + " " + method + " " + url;
    }
}
