/*
 * Lists the kinds of identity provider that can be chosen. Each kind carries the protocols it
 * supports, a display label, a category and an order number. The category enum carries its own
 * display label. Order numbers are not unique: many entries share 99, and 3 and 4 occur both in
 * the popular and in the cloud group, so ordering by number alone leaves ties.
 */
package com.priritor.atlasplugins.samlsso.configuration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public enum IdPType {

    ADFS(Arrays.asList(ProtocolType.SAML, ProtocolType.OIDC), "AD FS", Category.POPULAR, 1),
    AZURE(Arrays.asList(ProtocolType.SAML, ProtocolType.OIDC), "Azure AD", Category.POPULAR, 2),
    GSUITE(Arrays.asList(ProtocolType.SAML, ProtocolType.OIDC),"Google Cloud Identity (G Suite)", Category.POPULAR, 3),
    OKTA(Arrays.asList(ProtocolType.SAML, ProtocolType.OIDC), "Okta", Category.POPULAR, 4),

    GLUU(Collections.singletonList(ProtocolType.SAML), "Gluu Server", Category.ONPREMISE, 99),
    KEYCLOAK(Arrays.asList(ProtocolType.SAML, ProtocolType.OIDC), "Keycloak", Category.ONPREMISE, 99),
    OPENAM(Collections.singletonList(ProtocolType.SAML), "OpenAM", Category.ONPREMISE, 99),
    PINGFEDERATE(Collections.singletonList(ProtocolType.SAML), "Ping Federate", Category.ONPREMISE, 99),

    AUTH0(Collections.singletonList(ProtocolType.SAML), "Auth0", Category.CLOUD, 3),
    AUTHANVIL(Collections.singletonList(ProtocolType.SAML), "AuthAnvil", Category.CLOUD, 4),
    ONELOGIN(Collections.singletonList(ProtocolType.SAML), "OneLogin", Category.CLOUD, 5),
    PINGONE(Collections.singletonList(ProtocolType.SAML), "Ping One", Category.CLOUD, 6),
    CENTRIFY(Collections.singletonList(ProtocolType.SAML), "Centrify", Category.CLOUD, 99),
    DUO(Collections.singletonList(ProtocolType.SAML), "Duo Access Gateway", Category.CLOUD, 99),
    SALESFORCE(Collections.singletonList(ProtocolType.SAML), "Salesforce", Category.CLOUD, 99),
    WSO2(Collections.singletonList(ProtocolType.SAML), "WSO2", Category.CLOUD, 99),

    /**
     * The fallback entry supports both protocols and has the largest order value, 999.
     */
    OTHER(Arrays.asList(ProtocolType.SAML, ProtocolType.OIDC), "Other IdP", Category.OTHER, 999);

    public enum Category {
        POPULAR("Popular"),
        CLOUD("Cloud"),
        ONPREMISE("On Premise"),
        OTHER("Other");
        private final String label;
        Category(String label) {
            this.label = label;
        }

        public String label() {
            return label;
        }
    }

    private final String label;
    private final Category category;
    private final int order;
    private final List<ProtocolType> protocols;

    /**
     * Declaration order of the constructor parameters differs from the field order; protocols come
     * first, matching the constants above.
     */
    IdPType(List<ProtocolType> protocols, String label, Category category, int order) {
        this.label = label;
        this.category = category;
        this.order = order;
        // The given fixed-size list is copied into an ArrayList, and protocol() returns this same
        // list instance.
        this.protocols = new ArrayList<>(protocols);
    }

    public String label() {
        return label;
    }

    /**
     * Returns the category field, despite the method's name.
     */
    public Category deployment() {
        return category;
    }

    public int order() {
        return order;
    }

    public List<ProtocolType> protocol() {
        return protocols;
    }

}
