/*
 * Picks an identity provider id for an email domain by testing configured regex patterns in list
 * order, so the first matching entry wins. Each match runs through BoundedRegex with a timeout. An
 * entry whose pattern is invalid or times out is logged and skipped. A blank domain or no match
 * yields 0. The one-argument overload reads the list and timeout from RunningConfiguration on
 * every call, so configuration changes apply to the next lookup.
 */
package com.priritor.atlasplugins.samlsso.idpselection;

import com.priritor.atlasplugins.samlsso.configuration.EmailDomainIdpId;
import com.priritor.atlasplugins.samlsso.configuration.RunningConfiguration;

import de.priritor.commons.util.boundedregex.BoundedRegex;
import de.priritor.commons.util.boundedregex.TimeoutExceededException;

import java.util.List;
import java.util.regex.PatternSyntaxException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class IdpByEmailDomainSelector {
    private static final Logger logger = LoggerFactory.getLogger(IdpByEmailDomainSelector.class);
    private final RunningConfiguration pluginConfiguration;

    @Autowired
    public IdpByEmailDomainSelector(RunningConfiguration pluginConfiguration) {
        this.pluginConfiguration = pluginConfiguration;
    }

    public int selectIdpByEmailDomain(String emailDomain) {
        return selectIdpByEmailDomain(emailDomain, pluginConfiguration.getEmailDomainsForIdpSelection(),
                pluginConfiguration.getRegexTimeout());
    }


    /**
     * Example: with entries ("a\\.com", 3) then (".*", 5), a domain matched by both returns 3,
     * because the loop returns on the first match. Reordering the configured list can therefore
     * change results.
     */
    public int selectIdpByEmailDomain(String emailDomain, List<EmailDomainIdpId> emailDomainIdpList, long regexTimeout) {
        if (emailDomain == null || emailDomain.trim().isEmpty()) {
            return 0;
        }
        for (EmailDomainIdpId current : emailDomainIdpList) {
            try {
                if (BoundedRegex.matches(current.emailDomain, emailDomain, regexTimeout)) {
                    return current.idpId;
                }
            } catch (PatternSyntaxException | TimeoutExceededException e) {
                logger.error(current.emailDomain + "could not be applied as a regex, skipping", e);
            }
        }

        return 0;
    }


}
