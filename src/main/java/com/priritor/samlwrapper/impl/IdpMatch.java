package com.priritor.samlwrapper.impl;

import com.priritor.samlwrapper.api.SAMLWrapperConfiguration;
import com.priritor.samlwrapper.api.SAMLWrapperIdpConfiguration;

import java.util.List;

/**
 * Finds the IdP a message comes from by its Issuer: the IdP's id or one of its accepted issuers.
 */
final class IdpMatch {

    private IdpMatch() {
    }

    /**
     * A null issuer never matches, so a message without an Issuer cannot be attributed to any IdP.
     */
    static boolean isIssuerOf(SAMLWrapperIdpConfiguration idp, String issuer) {
        if (issuer == null) {
            return false;
        }
        if (issuer.equals(idp.getIdpId())) {
            return true;
        }
        List<String> accepted = idp.getAcceptedIssuers();
        return accepted != null && accepted.contains(issuer);
    }

    /**
     * @return the IdP with this issuer, or null
     */
    static SAMLWrapperIdpConfiguration byIssuer(SAMLWrapperConfiguration configuration, String issuer) {
        // The direct entity id lookup comes first. The scan below also finds IdPs known only
        // through getAcceptedIssuers; if several match, the first in configuration order wins. A
        // null issuer yields null.
        SAMLWrapperIdpConfiguration byId = issuer == null ? null : configuration.getSAMLWrapperIdpConfigurationByEntityId(issuer);
        if (byId != null) {
            return byId;
        }
        for (SAMLWrapperIdpConfiguration idp : configuration.getIdPConfigurations()) {
            if (isIssuerOf(idp, issuer)) {
                return idp;
            }
        }
        return null;
    }
}
