package com.priritor.atlasplugins.samlsso.oidcandoauth;

import de.priritor.commons.data.StructuredData;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * What the OIDC and the OAuth2 logins share.
 */
public class OidcAndOAuthCommonHelpers {

    private OidcAndOAuthCommonHelpers() {
    }

    /**
     * The sub claim, the user's id at the IdP, as a string; null when the claims have none.
     */
    @Nullable
    public static String getSubClaimOrNull(@Nonnull StructuredData userClaims) {
        // Claims that are not a map cannot carry a sub. These, and a missing or empty sub, all
        // give null.
        if (!userClaims.isMap()) {
            return null;
        }
        StructuredData sub = userClaims.asMap().get("sub");
        return sub == null || sub.isEmpty() ? null : sub.asString();
    }
}
