package com.priritor.atlasplugins.samlsso.idpselection;

import com.priritor.atlasplugins.samlsso.configuration.HeaderValueIdpId;
import com.priritor.atlasplugins.samlsso.configuration.RunningConfiguration;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTracker;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;

import de.priritor.boundedregex.BoundedRegex;
import de.priritor.boundedregex.TimeoutExceededException;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.PatternSyntaxException;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Select an IdP by an HttpReuqest
 */
@Component
public class IdpByRequestHeaderSelector {
	private static final Logger logger = LoggerFactory.getLogger(IdpByRequestHeaderSelector.class);
	private final RunningConfiguration pluginConfiguration;

	@Autowired
	public IdpByRequestHeaderSelector(RunningConfiguration pluginConfiguration) {
		this.pluginConfiguration = pluginConfiguration;
	}


	/**
	 * Get the IdP for the provided HttpServletRequest
	 * @param req the HttpServletRequest
	 * @param tracker the tracker of the login, which records the IdP the headers selected
	 * @return the id of the selected IdP
	 */
	public int selectIdpByRequestHeader(HttpServletRequest req, AuthenticationTracker tracker) {
		Map<String, String> headers = new HashMap<>();
		// Get the headers from the HTTP Request
		logger.trace("______ HEADERS ______");
		Enumeration<?> names = req.getHeaderNames();
		while (names.hasMoreElements()) {
			// If a header appears more than once, getHeader supplies only one of its values, and
			// duplicate names that differ only by case overwrite each other in the map.
			String name = (String) names.nextElement();
			String value = req.getHeader(name);

			// header names are stored lowercased, the lookup uses lowercased names
			headers.put(name.toLowerCase(), value);
			// only the name is logged, values may carry credentials
			logger.trace("{}", name);
		}
		logger.trace("____ END HEADERS ____");

		// Lookup keys are lowercased to match this map, so header matching is case-insensitive.
		int idpId = selectIdPbyRequestHeader(headers);
		if (idpId != 0) {
			tracker.add(logger, SAMLAuthenticationTracker.Level.DEBUG, "IdP {} selected by request header", idpId);
		}
		return idpId;
	}


	/**
	 * Get the IdP for the requestHeaders using the configuration from the RunningConfiguration
	 * @param headers the reqeust headers
	 * @return the id of the idp that matches these headers or 0 if nothing was found
	 */
	public int selectIdPbyRequestHeader(Map<String, String> headers) {
		return selectIdPbyRequestHeader(headers, pluginConfiguration.getRequestHeadersForIdpSelection());
	}


	/**
	 * Used by testing
	 *
	 * @see #selectIdPbyRequestHeader(Map)
	 *
	 * @param headers supplied headers
	 * @param headerValueIdpIds supplied test configuration
	 *
	 * @return the id of the idp that matches these headers or 0 if nothing was found
	 */
	public int selectIdPbyRequestHeader(Map<String, String> headers, List<HeaderValueIdpId> headerValueIdpIds) {
		for (HeaderValueIdpId current : headerValueIdpIds) {
			// Entries without a header name can never match and are ignored.
			if (current.name != null && !current.name.trim().isEmpty()) {
				String lowercasedHeaderName = current.name.toLowerCase();
				
				// A configured header that is absent from the request is skipped, but a header
				// that is present with a null value is compared as "".
				if (headers.containsKey(lowercasedHeaderName)) {
					String headerValue = headers.get(lowercasedHeaderName);
					if (headerValue == null) {
						headerValue = "";
					}
					String currentRegex = current.value;
					if (currentRegex == null) {
						// A null pattern is treated as "", so it matches only an empty header
						// value.
						currentRegex = "";
					}

					try {
						// Entries are tried in list order and the first match wins. The timeout is
						// read from the running configuration on every check.
						if (BoundedRegex.matches(currentRegex, headerValue, pluginConfiguration.getRegexTimeout())) {

							//the first idp where the header value matches is returned as the selected idp
							return current.idpId;
						}
					} catch (PatternSyntaxException | TimeoutExceededException ex ) {
						// Invalid or timed-out patterns are logged and skipped instead of stopping
						// the selection.
						logger.error(currentRegex + "could not be applied as a regex, skipping", ex);
					}
				}
			}
		}
		// 0 means no header rule matched.
		return 0;
	}

}
