/*
 * For the GET request that Bamboo caches on the current thread, replaces the cached request with a
 * wrapper that reports the X-Atlassian-Token header as no-check, so Bamboo's XSRF check lets that
 * request through; every other header comes from the wrapped request.
 */
package com.priritor.atlasplugins.samlsso.bamboo.userauth;

import com.atlassian.bamboo.util.RequestCacheThreadLocal;
import com.atlassian.plugin.spring.scanner.annotation.component.BambooComponent;
import com.priritor.atlasplugins.samlsso.userauth.XsrfCheckAvoider;

import java.util.Objects;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * avoids the XSRF protection.
 *
 */
@BambooComponent
public class BambooXsrfCheckAvoider implements XsrfCheckAvoider {

	@Override
	public void avoidXsrfCheck() {
		final HttpServletRequest request = RequestCacheThreadLocal.getRequest();
		// Nothing changes when there is no cached request, the method is not GET, or the header
		// already says no-check.
		if (request != null
				&& Objects.equals(request.getMethod(), "GET")
				&& !Objects.equals(request.getHeader("X-Atlassian-Token"), "no-check")) {
			final HttpServletRequestWrapper requestWrapper = new HttpServletRequestWrapper(request) {
				@Override
				public String getHeader(final String name) {
					if ("X-Atlassian-Token".equals(name)) {
						return "no-check";
					}
					return request.getHeader(name);
				}
			};
			// Only the cached reference is swapped; the original request object keeps its real
			// headers.
			RequestCacheThreadLocal.update(requestWrapper);
		}
	}

}
