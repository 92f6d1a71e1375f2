package com.priritor.samlwrapper.api;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * What the SAML engine read from an IdP's metadata (an EntityDescriptor with an IDPSSODescriptor).
 * <p>
 * {@link #getData()} is the whole EntityDescriptor as nested maps, for expressions such as
 * {@code md.data?.'md:EntityDescriptor'?._value?.'md:IDPSSODescriptor'?._value?.'md:Extensions'?.'mdui:UIInfo'?._value?.'mdui:DisplayName'?._value?.getAt(0)}:
 * an element is a map of its attributes (by qualified name), its child elements (by qualified name) and
 * {@code _value}, which is the map of its child elements or, for an element without any, its text.
 * Elements that hold only text always stand in a list; others stand alone, or in a list where their
 * name repeats.
 */
public class IdPMetadata {

    /**
     * The IdP's entity id; also the only thing toString shows.
     */
    private final String idpId;
    /**
     * Single sign-on endpoints per binding; the logout request and logout response endpoints
     * follow, also one per binding.
     */
    private final String postBindingURL;
    private final String redirectBindingURL;
    private final String postBindingLogoutURL;
    private final String redirectBindingLogoutURL;
    private final String postBindingLogoutResponseURL;
    private final String redirectBindingLogoutResponseURL;
    private final List<String> certificates;
    private final Map<String, String> attributeMapping;
    private final Map<String, Object> data;

    public IdPMetadata(String idpId, String postBindingURL, String redirectBindingURL, String postBindingLogoutURL,
                       String redirectBindingLogoutURL, String postBindingLogoutResponseURL, String redirectBindingLogoutResponseURL,
                       List<String> certificates, Map<String, String> attributeMapping, Map<String, Object> data) {
        this.idpId = idpId;
        this.postBindingURL = postBindingURL;
        this.redirectBindingURL = redirectBindingURL;
        this.postBindingLogoutURL = postBindingLogoutURL;
        this.redirectBindingLogoutURL = redirectBindingLogoutURL;
        this.postBindingLogoutResponseURL = postBindingLogoutResponseURL;
        this.redirectBindingLogoutResponseURL = redirectBindingLogoutResponseURL;
        // Read-only views, not copies: certificates, attributeMapping and data must not be null,
        // since Collections.unmodifiableList and unmodifiableMap throw NullPointerException on
        // null. Changes the caller still makes to the given list or maps show through here.
        this.certificates = Collections.unmodifiableList(certificates);
        this.attributeMapping = Collections.unmodifiableMap(attributeMapping);
        this.data = Collections.unmodifiableMap(data);
    }

    public String getIdpId() {
        return idpId;
    }

    public String getPostBindingURL() {
        return postBindingURL;
    }

    public String getRedirectBindingURL() {
        return redirectBindingURL;
    }

    public String getPostBindingLogoutURL() {
        return postBindingLogoutURL;
    }

    public String getRedirectBindingLogoutURL() {
        return redirectBindingLogoutURL;
    }

    public String getPostBindingLogoutResponseURL() {
        return postBindingLogoutResponseURL;
    }

    public String getRedirectBindingLogoutResponseURL() {
        return redirectBindingLogoutResponseURL;
    }

    /**
     * The IdP's signing certificates, PEM.
     */
    public List<String> getCertificates() {
        return certificates;
    }

    /**
     * The attributes the IdP names in its metadata: Name to FriendlyName (the Name where there is none).
     */
    public Map<String, String> getAttributeMapping() {
        return attributeMapping;
    }

    /**
     * Only the top level is read-only; the nested maps and lists are passed on as they were given.
     */
    public Map<String, Object> getData() {
        return data;
    }

    @Override
    public String toString() {
        // Only the entity id; URLs, certificates and data are left out.
        return "IdPMetadata " + idpId;
    }
}
