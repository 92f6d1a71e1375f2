package com.priritor.atlasplugins.samlsso;

import de.priritor.commons.util.ClasspathUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public abstract class Defaults {
    private Defaults() {
    }

    /**
     * Matched as lowercase substrings against the lowercased redirect target, so entries must be
     * written in lowercase to ever match.
     */
    public static final List<String> DEFAULT_ILLEGAL_REDIRECT_STRINGS = Collections.unmodifiableList(Arrays.asList(
            ";",
            "%3b",      // encoded version of ;
            "..",
            "/\\",
            "%2e%2e",   // encoded version of ..
            "%c0ae%c0ae",   // some explotable weird variant of either .. or %2e%2e
            "%252e%252e"   // some other explotable weird variant of either .. or %2e%2e
    ));

    /**
     * Templates are read from the classpath once, when the class is initialised.
     */
    public static final String DEFAULT_ERRORPAGETEMPLATE = ClasspathUtil
            .readFromClasspath("/defaults/defaultErrorPageTemplate.html");

    public static final String DEFAULT_LOGGEDOUTPAGETEMPLATE = ClasspathUtil
            .readFromClasspath("/defaults/defaultLoggedOutPageTemplate.html");

    public static final String DEFAULT_LOGGEDINPAGETEMPLATE = ClasspathUtil
            .readFromClasspath("/defaults/defaultLoggedInPageTemplate.html");

    public static final String DEFAULT_IDPSELECTIONPAGETEMPLATE = ClasspathUtil
            .readFromClasspath("/defaults/defaultIdpSelectionPageTemplate.html");

    public static final String DEFAULT_IDP_BY_EMAIL_PAGETEMPLATE = ClasspathUtil
            .readFromClasspath("/defaults/defaultIdpByEmailPageTemplate.html");
    public static final String DEFAULT_IDP_BY_EMAIL_JAVASCRIPT = ClasspathUtil
            .readFromClasspath("/defaults/defaultIdpByEmailPageJavaScript.js");

    public static final String DEFAULT_SERVICEDESK_ERRORPAGETEMPLATE = ClasspathUtil
            .readFromClasspath("/defaults/defaultServiceDeskErrorPageTemplate.html");

    /**
     * Login URL. Requested by browser when starting to log in
     */
    public static final String SSO_LOGIN_URL = "/plugins/servlet/samlsso";

    /**
     * Logout URL. Should get called by browser to initiate logout
     */
    public static final String SSO_LOGOUT_URL = SSO_LOGIN_URL + "/logout";
    public static final String SSO_LOGGED_IN_PAGE = SSO_LOGIN_URL + "/loggedin";
    public static final String SSO_LOGGED_OUT_PAGE = SSO_LOGIN_URL + "/loggedoutpage";
    public static final String SETTINGS_BASE = "com.priritor.atlasplugins.samlsso:";
    public static final String DEFAULT_REDIRECT_URL = "/";
    public static final String DEFAULT_RELAYSTATE_PARAMETER = "RelayState";
    public static final String LIST_SEPARATOR = ",";
    /**
     * Comma-separated, matching LIST_SEPARATOR.
     */
    public static final String NON_SSO_USER_AGENTS = "Jakarta Commons-HttpClient,ms-office,Microsoft Office";
    public static final String NON_SSO_DESTINATIONS = "/plugins/servlet/applinks,applicationlinks";
    public static final String SSO_TOKEN_PARAMETER = "ssoservlettoken";
    public static final String REMEMBER_ME_PARAMETER = "rememberme";
    /**
     * Query parameter name carrying the tracker id in the SSO start URL.
     */
    public static final String TRACKER_PARAMETER = "tracker";


    /**
     * sessionAttribute to set on success
     */
    public static final String SESSION_ATTRIBUTE_SUCCESS = "SAMLSSO-SUCCESS";
    /**
     * sessionAttribute to set on failure
     */
    public static final String SESSION_ATTRIBUTE_FAILURE = "SAMLSSO-FAILURE";

    /**
     * Default value for NoSSO IdpId
     */
    public static final int NOSSO_IDPID = -1;
    /**
     * Default value if no IDP matched
     */
    public static final int NO_MATCHED_IDP = 0;

    /**
     * how long trackers should be stored
     */
    public static final int TRACKER_STORAGE_HOURS = 48;

    /**
     * how often trackers should be cleaned
     */
    public static final int TRACKER_CLEANUP_INTERVAL_IN_MINUTES = 60;

    /**
     * for how long the response-ids should be stored
     */
    public static final int RESPONSE_ID_STORAGE_HOURS = 48;

    /**
     * How often the metadataloader reloads the metadata. defaults to 24 * 60 minutes (one day)
     */
    public static final int RELOAD_METADATA_INTERVAL_IN_MINUTES = 24 * 60;


    /**
     * Expression evaluated against the IdP metadata. It takes the first mdui:DisplayName and falls
     * back to "IdP $id" when any step along the path is null.
     */
    public static final String IDP_NAME_FROM_METADATA_EXPRESSION =
            "md.data\n" +
                    "    ?.'md:EntityDescriptor'?._value" +
                    "\n    ?.'md:IDPSSODescriptor'?._value" +
                    "\n    ?.'md:Extensions'" +
                    "\n    ?.'mdui:UIInfo'?._value" +
                    "\n    ?.'mdui:DisplayName'?._value" +
                    "\n    ?.getAt(0)" +
                    "\n    ?: \"IdP $id\"";
}
