/*
 * Servlet filter that, on HTTPS requests and when enabled in RunningConfiguration, rewrites
 * Set-Cookie headers for the configured session cookie so they carry SameSite=None and Secure.
 * doFilter marks the request so nested passes skip the work, then checks the feature flag, the
 * cookie name and the scheme. It rewrites the headers already on the response and hands the chain
 * a response wrapper. That wrapper repeats the rewrite just before the body is obtained, an error
 * is sent or a redirect is issued, so cookies added later by other filters or the servlet are
 * rewritten too.
 */
package com.priritor.atlasplugins.samlsso.servlet;

import com.priritor.atlasplugins.samlsso.configuration.RunningConfiguration;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.HttpCookie;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.annotation.Nonnull;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SetSameSiteCookieAttributeToNoneAttributeFilter implements Filter {
    private static final Logger logger = LoggerFactory.getLogger(SetSameSiteCookieAttributeToNoneAttributeFilter.class);
    
    private static final String SAMESITE_ATTRIBUTE_NAME = "SameSite";
    private static final String SECURE_ATTRIBUTE_NAME = "Secure";
    
    public static final String SET_COOKIE = "Set-Cookie";

    /**
     * Request attribute key, built from the class name, that marks this filter as already run for
     * the request.
     */
    private static final String ALREADY_FILTERED = SetSameSiteCookieAttributeToNoneAttributeFilter.class.getName() + "_already_filtered";

    private final RunningConfiguration configuration;

    @Autowired
    public SetSameSiteCookieAttributeToNoneAttributeFilter(RunningConfiguration configuration){
        this.configuration = configuration;
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        // We don't want to enable this filter twice. If its already enabled, just skip it.
        if (request.getAttribute(ALREADY_FILTERED) != null) {
            chain.doFilter(request, response);
        } else {
            // Set an attribute on the request, indicating that the filter was applied.
            request.setAttribute(ALREADY_FILTERED, "yes");

            // The checks run in order: feature flag, non-blank cookie name, HTTPS scheme. Failing
            // any of them passes the original response on unchanged.
            if(!this.configuration.isSetSameSiteAttributeOnSessionCookie()) {
                logger.debug("Setting SameSiteAttribute is disabled");
                chain.doFilter(request, response);
            } else {
                if(configuration.getSessionCookieName() == null || configuration.getSessionCookieName().trim().isEmpty()) {
                    logger.debug("Session cookie name is null or empty");
                    chain.doFilter(request, response);
                } else {
                    // Only the request scheme is compared, so plain HTTP requests never get
                    // cookies rewritten by this filter.
                    if (!"https".equalsIgnoreCase(request.getScheme())) {
                        logger.debug("Request is not HTTPS");
                        chain.doFilter(request, response);
                    } else {
                        // Rewrites the headers set before this filter, and the proxy then covers
                        // headers set further down the chain. Repeated rewrites add nothing,
                        // because attributes already present are not appended again.
                        appendSameSite((HttpServletResponse) response);
                        chain.doFilter(request, new SameSiteResponseProxy((HttpServletResponse) response));
                    }
                }
            }
        }
    }
    
    /**
     * Replaces every Set-Cookie header with the updated list. The first value uses setHeader,
     * which clears the old values, and the rest use addHeader. If the list is empty the loop never
     * runs, so the original headers stay as they were.
     */
    private void appendSameSite(HttpServletResponse response) {
        final Collection<String> cookieHeaders = updateCookieHeaders(configuration.getSessionCookieName(), response.getHeaders(SET_COOKIE));

        boolean firstHeaderSet = true;
        for (String cookieHeaderToSet : cookieHeaders) {
            if (firstHeaderSet) {
                logger.trace("Setting {}: {}", SET_COOKIE, cookieHeaderToSet);
                response.setHeader(SET_COOKIE, cookieHeaderToSet);
            } else {
                logger.trace("Adding {}: {}", SET_COOKIE, cookieHeaderToSet);
                response.addHeader(SET_COOKIE, cookieHeaderToSet);
            }

            firstHeaderSet = false;
        }
    }

    /**
     * Returns the headers in their original order, with blank entries dropped and only the
     * matching cookie changed. cookieName must be non-null. Example with JSESSIONID:
     * "JSESSIONID=abc; Path=/; HttpOnly" becomes "JSESSIONID=abc; Path=/; HttpOnly; SameSite=None;
     * Secure", while "other=1" is kept as is.
     */
    public static Collection<String> updateCookieHeaders(String cookieName, Collection<String> setCookieHeaders) {
        final List<String> updatedHeaders = new ArrayList<String>(setCookieHeaders.size());
        for (String cookieHeader : setCookieHeaders) {
            if (cookieHeader == null || cookieHeader.trim().isEmpty()) continue;

            // we don't re-add invalid cookies if any are present in the original headers
            List<HttpCookie> parsedCookies = null;

            try {
                parsedCookies = HttpCookie.parse(cookieHeader);
            } catch (final IllegalArgumentException e) {
                logger.trace("Cookie header [{}] violates the cookie specification and will be ignored", cookieHeader);
            }
            // Headers that fail to parse, or that yield anything other than exactly one cookie,
            // are left out of the returned list.
            if (parsedCookies != null && parsedCookies.size() == 1) {
                final String currentCookieName = parsedCookies.get(0).getName();
                final String cookieNameToCheck = cookieName;
                String cookieHeaderToSet = cookieHeader;

                if (cookieNameToCheck.equals(currentCookieName)) {
                    
                    // Both checks are plain substring tests on the whole header, so an attribute
                    // that is already present with any value, such as SameSite=Lax, is kept
                    // unchanged.
                    if(!cookieHeaderToSet.contains(SAMESITE_ATTRIBUTE_NAME)) {
                        cookieHeaderToSet = String.format("%s; %s", cookieHeaderToSet, "SameSite=None");
                    }
                    if(!cookieHeaderToSet.contains(SECURE_ATTRIBUTE_NAME)) {
                        cookieHeaderToSet = String.format("%s; %s", cookieHeaderToSet, "Secure");
                    }
                }

                updatedHeaders.add(cookieHeaderToSet);
            }
        }

        return updatedHeaders;
    }
    

    @Override
    public void init(FilterConfig filterConfig) {}

    @Override
    public void destroy() {}
    
    /**
     * Response wrapper whose body, error and redirect entry points first rerun appendSameSite on
     * the wrapped response, so headers added after doFilter began are rewritten as well.
     */
    private class SameSiteResponseProxy extends HttpServletResponseWrapper {

        @Nonnull
        private final HttpServletResponse response;

        public SameSiteResponseProxy(@Nonnull final HttpServletResponse resp) {
            super(resp);
            this.response = resp;
        }
        @Override
        public void sendError(final int sc) throws IOException {
            appendSameSite(response);
            super.sendError(sc);
        }

        @Override
        public PrintWriter getWriter() throws IOException {
            appendSameSite(response);
            return super.getWriter();
        }

        @Override
        public void sendError(final int sc, final String msg) throws IOException {
            appendSameSite(response);
            super.sendError(sc, msg);
        }
        
        @Override
        public void sendRedirect(String location) throws IOException {
            appendSameSite(response);
            super.sendRedirect(location);
        }
        
         @Override
         public ServletOutputStream getOutputStream() throws IOException {
             appendSameSite(response);
             return super.getOutputStream();
         }

    }
}
