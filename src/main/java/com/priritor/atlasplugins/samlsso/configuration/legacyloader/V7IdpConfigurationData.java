/*
 * Holds one IdP of model 7 as public fields bound by JAXB field access and by Jackson. The fields
 * cover identity, SAML endpoints and request options, certificates and metadata source, user
 * provisioning, and attribute mapping with regex transformations. Scalar settings are boxed, so an
 * absent element stays null and is left out of JSON output. Each list starts empty and keeps that
 * value when its wrapper element is absent. The class carries data only; its one method ends the
 * migration chain.
 */
package com.priritor.atlasplugins.samlsso.configuration.legacyloader;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import de.priritor.commons.util.boundedregex.RegexAndReplacement;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;

/**
 * An IdP of the configuration model 7, the last one stored as XML: SAML only, the user attributes
 * as single fields. As JSON it is the IdP of a version 7 JSON configuration, which
 * JsonConfigurationLoader migrates; fields that are not set are left out.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class V7IdpConfigurationData implements VersionedIdPConfiguration {

    /**
     * Boxed Integer, so an IdP without an id element reads as null rather than zero.
     */
    public Integer id;
    public Integer weight;
    public String name;
    public String description;
    public String entityId;

    public String postBindingURL;
    public String redirectBindingURL;
    public String postBindingLogoutURL;
    public String redirectBindingLogoutURL;
    public String postBindingLogoutResponseURL;
    public String redirectBindingLogoutResponseURL;
    public String selectedLoginBinding;
    public String selectedLogoutBinding;
    public String relayStateParameterName;
    public Boolean signRequests;
    public String nameIdFormatInRequest;
    public Boolean includeProtocolBindingInRequest;

    /**
     * A wrapped list: a certificates element with repeated certificate children, each child giving
     * one string entry.
     */
    @XmlElementWrapper(name = "certificates")
    @XmlElement(name = "certificate")
    public List<String> certificates = new ArrayList<>();

    public String metadataurl;
    public Boolean metadataignorecert;
    public Boolean useMetadataxml;

    public Boolean enableUserCreation;
    public Boolean updateExisting;
    public Boolean enableUserRenaming;
    public Boolean enableUserReactivation;
    public Boolean addNonExistingGroups;
    public Boolean removeFromGroups;
    /**
     * Boxed Long, so it is null when the element is missing.
     */
    public Long directoryIdForNewUsers;

    @XmlElementWrapper(name = "groupsForNewUsers")
    @XmlElement(name = "groupForNewUsers")
    public List<String> groupsForNewUsers = new ArrayList<>();

    public String authenticationAttribute;
    public Boolean useridMatchesNameId;
    public String useridAttribute;
    public Boolean lowercaseConvert;

    /**
     * Each transformation is one RegexAndReplacement, and the entries keep the order of their
     * elements in the XML.
     */
    @XmlElementWrapper(name = "useridTransformations")
    @XmlElement(name = "useridTransformation")
    public List<RegexAndReplacement> useridTransformations = new ArrayList<>();

    public String emailAttribute;
    public String fullnameAttribute;
    public String additionalIdAttribute;
    public String groupAttribute;
    public Boolean skipUntransformedGroups;
    public Boolean lowercaseConvertGroups;

    @XmlElementWrapper(name = "groupTransformations")
    @XmlElement(name = "groupTransformation")
    public List<RegexAndReplacement> groupTransformations = new ArrayList<>();

    public String organizationAttribute;
    public Boolean skipUntransformedOrganizations;

    @XmlElementWrapper(name = "organizationTransformations")
    @XmlElement(name = "organizationTransformation")
    public List<RegexAndReplacement> organizationTransformations = new ArrayList<>();

    /**
     * The user sync lookup follows the same pattern as the user id, group and organization
     * settings above: one attribute name plus a wrapped list of regex replacements.
     */
    public String attributeForUserSyncLookup;

    @XmlElementWrapper(name = "userSyncLookupTransformations")
    @XmlElement(name = "userSyncLookupTransformation")
    public List<RegexAndReplacement> userSyncLookupTransformations = new ArrayList<>();

    /**
     * Model 7 is the last XML model; its successor is the JSON configuration.
     */
    @Override
    public VersionedIdPConfiguration migrateToNewerModelVersion() {
        // Returns null like the configuration model 7, so no newer IdP model follows from here.
        return null;
    }
}
