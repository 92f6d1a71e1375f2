package com.priritor.atlasplugins.samlsso.idpselection;

import com.priritor.atlasplugins.samlsso.configuration.EmailDomainIdpId;
import com.priritor.atlasplugins.samlsso.configuration.RunningConfiguration;

import de.priritor.boundedregex.BoundedRegex;
import de.priritor.boundedregex.TimeoutExceededException;

import java.util.List;
import java.util.regex.PatternSyntaxException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Select the IdP for an email domain
 */
@Component
public class IdpByEmailDomainSelector {
	private static final Logger logger = LoggerFactory.getLogger(IdpByEmailDomainSelector.class);
	private final RunningConfiguration pluginConfiguration;

	@Autowired
	public IdpByEmailDomainSelector(RunningConfiguration pluginConfiguration) {
		this.pluginConfiguration = pluginConfiguration;
	}


	/**
	 * Select the IdP id using the configuration from the RunningConfiguration
	 * @param emailDomain the email domain to test for
	 * @return The id of the matching IdPConfiguration or 0 if nothing was found
	 */
	public int selectIdpByEmailDomain(String emailDomain) {
		return selectIdpByEmailDomain(emailDomain, pluginConfiguration.getEmailDomainsForIdpSelection(), pluginConfiguration.getRegexTimeout());
	}


	/**
	 * Used by testing
	 *
	 * @see #selectIdpByEmailDomain(String)
	 *
	 * @param emailDomain email domain to test for
	 * @param emailDomainIdpList supplied test configuration
	 * @param timeout the regex timeout
	 * @return The id of the matching IdPConfiguration or 0 if nothing was found
	 */
	public int selectIdpByEmailDomain(String emailDomain, List<EmailDomainIdpId> emailDomainIdpList, long timeout) {
		// Null or blank domains skip all patterns and yield 0.
		if (emailDomain != null && !emailDomain.trim().isEmpty()) {
			//mail address is not null
			for (EmailDomainIdpId current : emailDomainIdpList) {
				try {
					// Entries are tried in list order and the first match wins, so order decides
					// between overlapping patterns. The timeout bounds each regex evaluation.
					if (BoundedRegex.matches(current.emailDomain, emailDomain, timeout)) {
						//the first idp where the email matches is returned as the selected idp
						return current.idpId;
					}
				} catch (PatternSyntaxException | TimeoutExceededException ex ) {
					// A broken or too slow pattern is logged and skipped, so the remaining entries
					// are still tried.
					logger.error(current.emailDomain + "could not be applied as a regex, skipping", ex);
				}
			}
		}
		// 0 means no IdP was selected.
		return 0;
	}
}
