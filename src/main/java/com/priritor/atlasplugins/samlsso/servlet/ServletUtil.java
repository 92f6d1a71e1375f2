/*
 * Renders an HTML error page for an SSO failure through the template renderer. The template
 * context holds the login and SSO URLs, the user id, a message and, when there is a throwable, its
 * stack trace. If the throwable carries a tracker, the tracker's id is added and the tracker is
 * logged at warn level.
 */
package com.priritor.atlasplugins.samlsso.servlet;

import com.atlassian.templaterenderer.TemplateRenderer;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;
import com.priritor.samlwrapper.api.tracker.WithTracker;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServletUtil {
	private static final Logger logger = LoggerFactory.getLogger(ServletUtil.class);

	/**
	 * Static helpers only; no instances.
	 */
	private ServletUtil() {}

	public static void sendErrorHelper(HttpServletResponse resp, String userid, String message, String loginPageUrl, String ssoUrl,
		Throwable throwable, String pageTemplate, TemplateRenderer templateRenderer) throws IOException {

		Map<String, Object> ctx = new HashMap<>();
		ctx.put("loginurl", loginPageUrl);
		ctx.put("ssourl",ssoUrl);
		ctx.put("userid", userid);
		ctx.put("message", message);
		if (throwable != null) {
			ctx.put("stacktrace", ExceptionUtils.getStackTrace(throwable));
			// An empty or null message falls back to the throwable's message, which may itself be
			// null.
			if (message == null || message.isEmpty())
				ctx.put("message", throwable.getMessage());
		}
		// instanceof is false for null, so a missing throwable skips the tracker lookup.
		if(throwable instanceof WithTracker) {
			SAMLAuthenticationTracker tracker = ((WithTracker)throwable).getTracker();
			if(tracker != null) {
				ctx.put("tracker",tracker.getTrackerId());
				if(logger.isWarnEnabled()) {
					logger.warn("Tracker: {}", tracker);

				}
			}
		}
		// The content type is set before the writer is fetched, so the UTF-8 charset applies to
		// the written page.
		resp.setContentType("text/html;charset=utf-8");
		String result = templateRenderer.renderFragment(pageTemplate, ctx);
		resp.getWriter().write(result);
	}

}
