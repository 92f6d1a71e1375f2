/*
 * Renders the authentication error page for Bitbucket. processRequest reads the
 * HttpAuthenticationFailureContext stored under failureContext in the current session and removes
 * it. It then builds a template context from the no-SSO login URL, the SSO start URL, the user
 * name, the exception message and its full stack trace. The template named by the running
 * configuration is rendered as a fragment and written as UTF-8 HTML.
 */
package com.priritor.atlasplugins.samlsso.bitbucket;

import com.atlassian.bitbucket.auth.HttpAuthenticationFailureContext;
import com.atlassian.plugin.spring.scanner.annotation.component.BitbucketComponent;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.priritor.atlasplugins.samlsso.servlet.BasicServlet;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.springframework.beans.factory.annotation.Autowired;

@BitbucketComponent
public class BitbucketAuthenticationErrorServlet extends BasicServlet {

	private static final long serialVersionUID = 1L;

	@Autowired
	public BitbucketAuthenticationErrorServlet(BitbucketSamlSsoService samlSsoService, TemplateRenderer renderer) {
		super(samlSsoService, renderer);
	}

	@Override
	public void processRequest(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		HttpAuthenticationFailureContext failureContext = (HttpAuthenticationFailureContext) req.getSession(false).getAttribute("failureContext");
		// Removed straight after reading so that the same failure is not rendered again from this
		// session.
		req.getSession(false).removeAttribute("failureContext");

		Exception authenticationException = failureContext.getAuthenticationException();

		Map<String, Object> ctx = new HashMap<>();
		ctx.put("loginurl", samlSsoService.getRelativeNossoLoginPageUrl());
		ctx.put("ssourl", samlSsoService.getRelativeInitiateSSOUrl());
		ctx.put("userid", failureContext.getUsername());
		ctx.put("message", authenticationException.getMessage());
		// The stack trace is built with commons-lang ExceptionUtils and includes any causes of the
		// exception.
		ctx.put("stacktrace", ExceptionUtils.getStackTrace(authenticationException));

		String result = renderer.renderFragment(runningConfiguration.getErrorPageTemplate(), ctx);

		resp.setContentType("text/html;charset=utf-8");
		resp.getWriter().write(result);
	}

}
