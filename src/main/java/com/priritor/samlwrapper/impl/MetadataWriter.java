/*
 * Builds the SP metadata XML in one static call: write assembles an EntityDescriptor with one SAML
 * 2.0 SPSSODescriptor from the flags and URLs, adds the organisation and contacts from
 * MetadataInformation when present, and serialises the result through SamlXml. Each helper creates
 * one OpenSAML object with SamlXml.build and fills it; they share no state, so nothing is kept
 * between calls.
 */
package com.priritor.samlwrapper.impl;

import com.priritor.samlwrapper.api.exception.MetadataException;
import com.priritor.samlwrapper.api.exception.SAMLWrapperException;
import com.priritor.samlwrapper.api.metadata.Contact;
import com.priritor.samlwrapper.api.metadata.MetadataInformation;
import com.priritor.samlwrapper.api.metadata.StringWithLang;

import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Locale;

import org.opensaml.saml.common.xml.SAMLConstants;
import org.opensaml.saml.saml2.metadata.AssertionConsumerService;
import org.opensaml.saml.saml2.metadata.Company;
import org.opensaml.saml.saml2.metadata.ContactPerson;
import org.opensaml.saml.saml2.metadata.ContactPersonTypeEnumeration;
import org.opensaml.saml.saml2.metadata.EmailAddress;
import org.opensaml.saml.saml2.metadata.EntityDescriptor;
import org.opensaml.saml.saml2.metadata.GivenName;
import org.opensaml.saml.saml2.metadata.KeyDescriptor;
import org.opensaml.saml.saml2.metadata.Organization;
import org.opensaml.saml.saml2.metadata.OrganizationDisplayName;
import org.opensaml.saml.saml2.metadata.OrganizationName;
import org.opensaml.saml.saml2.metadata.OrganizationURL;
import org.opensaml.saml.saml2.metadata.SPSSODescriptor;
import org.opensaml.saml.saml2.metadata.SingleLogoutService;
import org.opensaml.saml.saml2.metadata.SurName;
import org.opensaml.saml.saml2.metadata.TelephoneNumber;
import org.opensaml.security.credential.UsageType;
import org.opensaml.xmlsec.keyinfo.KeyInfoSupport;
import org.opensaml.xmlsec.signature.KeyInfo;

/**
 * Writes the SP metadata: an EntityDescriptor with an SPSSODescriptor (certificates for signing and
 * encryption, the POST assertion consumer service, the logout services), the organisation and the
 * contacts.
 */
final class MetadataWriter {

    private MetadataWriter() {
    }

    /**
     * The one certificate serves both the signing and the encryption KeyDescriptor, and acsUrl is
     * the location of the assertion consumer service and of every logout service.
     */
    static String write(String acsUrl, String entityId, boolean includeSigningCertificate, boolean includeEncryptionCertificate,
                        boolean includeLogoutUrl, boolean postBindingEnabled, X509Certificate certificate, MetadataInformation information)
            throws MetadataException {
        EntityDescriptor entityDescriptor = SamlXml.build(EntityDescriptor.DEFAULT_ELEMENT_NAME);
        entityDescriptor.setEntityID(entityId);
        SPSSODescriptor sp = SamlXml.build(SPSSODescriptor.DEFAULT_ELEMENT_NAME);
        // Without this protocol entry, a reader that selects roles by protocol, as MetadataReader
        // does for IdPs, would not find this role.
        sp.addSupportedProtocol(SAMLConstants.SAML20P_NS);
        // KeyDescriptors are added signing first, then encryption; with both flags off the role
        // lists no key.
        if (includeSigningCertificate) {
            sp.getKeyDescriptors().add(keyDescriptor(UsageType.SIGNING, certificate));
        }
        if (includeEncryptionCertificate) {
            sp.getKeyDescriptors().add(keyDescriptor(UsageType.ENCRYPTION, certificate));
        }
        // Redirect logout is written whenever logout is included, POST logout only when POST
        // binding is enabled too; without includeLogoutUrl neither appears.
        if (includeLogoutUrl) {
            sp.getSingleLogoutServices().add(logoutService(SAMLConstants.SAML2_REDIRECT_BINDING_URI, acsUrl));
            if (postBindingEnabled) {
                sp.getSingleLogoutServices().add(logoutService(SAMLConstants.SAML2_POST_BINDING_URI, acsUrl));
            }
        }
        // Exactly one assertion consumer service is written, with POST binding, index 0 and marked
        // default, whatever postBindingEnabled says.
        AssertionConsumerService acs = SamlXml.build(AssertionConsumerService.DEFAULT_ELEMENT_NAME);
        acs.setBinding(SAMLConstants.SAML2_POST_BINDING_URI);
        acs.setLocation(acsUrl);
        acs.setIndex(0);
        acs.setIsDefault(true);
        sp.getAssertionConsumerServices().add(acs);
        entityDescriptor.getRoleDescriptors().add(sp);

        if (information != null) {
            MetadataInformation.Organization organization = information.getOrganization();
            // Organization is written only when names, display names and URLs are all non-empty,
            // never partly; these getters must return lists, since isEmpty is called on them.
            if (organization != null && !organization.getNames().isEmpty() && !organization.getDisplayNames().isEmpty()
                    && !organization.getUrls().isEmpty()) {
                entityDescriptor.setOrganization(organization(organization));
            }
            // Each contact becomes one ContactPerson in list order; a null contact list adds none.
            if (information.getContacts() != null) {
                for (Contact contact : information.getContacts()) {
                    entityDescriptor.getContactPersons().add(contactPerson(contact));
                }
            }
        }
        // Serialisation errors arrive as SAMLWrapperException and are rethrown as
        // MetadataException with the cause kept.
        try {
            return SamlXml.toXml(entityDescriptor);
        } catch (SAMLWrapperException e) {
            throw new MetadataException(e.getMessage(), e);
        }
    }

    /**
     * Wraps the certificate in a KeyInfo under the given use; an encoding failure becomes a
     * MetadataException.
     */
    private static KeyDescriptor keyDescriptor(UsageType use, X509Certificate certificate) throws MetadataException {
        KeyDescriptor keyDescriptor = SamlXml.build(KeyDescriptor.DEFAULT_ELEMENT_NAME);
        keyDescriptor.setUse(use);
        KeyInfo keyInfo = SamlXml.build(KeyInfo.DEFAULT_ELEMENT_NAME);
        try {
            KeyInfoSupport.addCertificate(keyInfo, certificate);
        } catch (CertificateEncodingException e) {
            throw new MetadataException("Writing the certificate failed: " + e.getMessage(), e);
        }
        keyDescriptor.setKeyInfo(keyInfo);
        return keyDescriptor;
    }

    private static SingleLogoutService logoutService(String binding, String location) {
        SingleLogoutService service = SamlXml.build(SingleLogoutService.DEFAULT_ELEMENT_NAME);
        service.setBinding(binding);
        service.setLocation(location);
        return service;
    }

    /**
     * Copies each value with its language tag into the matching element; the three lists are
     * copied independently, so their lengths need not match.
     */
    private static Organization organization(MetadataInformation.Organization source) {
        Organization organization = SamlXml.build(Organization.DEFAULT_ELEMENT_NAME);
        for (StringWithLang name : source.getNames()) {
            OrganizationName element = SamlXml.build(OrganizationName.DEFAULT_ELEMENT_NAME);
            element.setValue(name.getValue());
            element.setXMLLang(name.getLang());
            organization.getOrganizationNames().add(element);
        }
        for (StringWithLang name : source.getDisplayNames()) {
            OrganizationDisplayName element = SamlXml.build(OrganizationDisplayName.DEFAULT_ELEMENT_NAME);
            element.setValue(name.getValue());
            element.setXMLLang(name.getLang());
            organization.getDisplayNames().add(element);
        }
        for (StringWithLang url : source.getUrls()) {
            OrganizationURL element = SamlXml.build(OrganizationURL.DEFAULT_ELEMENT_NAME);
            element.setValue(url.getValue());
            element.setXMLLang(url.getLang());
            organization.getURLs().add(element);
        }
        return organization;
    }

    private static ContactPerson contactPerson(Contact contact) {
        ContactPerson person = SamlXml.build(ContactPerson.DEFAULT_ELEMENT_NAME);
        // Every ContactPerson gets a type, falling back to other when the given one is unknown.
        person.setType(contactType(contact.getType()));
        // Company, given name and surname are written only when non-null; an empty string still
        // produces an element.
        if (contact.getCompany() != null) {
            Company company = SamlXml.build(Company.DEFAULT_ELEMENT_NAME);
            company.setName(contact.getCompany());
            person.setCompany(company);
        }
        if (contact.getFirstname() != null) {
            GivenName givenName = SamlXml.build(GivenName.DEFAULT_ELEMENT_NAME);
            givenName.setName(contact.getFirstname());
            person.setGivenName(givenName);
        }
        if (contact.getLastname() != null) {
            SurName surName = SamlXml.build(SurName.DEFAULT_ELEMENT_NAME);
            surName.setName(contact.getLastname());
            person.setSurName(surName);
        }
        // Null email or telephone lists count as empty, so a contact may carry neither.
        for (String address : nonNull(contact.getEmailAddresses())) {
            EmailAddress email = SamlXml.build(EmailAddress.DEFAULT_ELEMENT_NAME);
            email.setAddress(address);
            person.getEmailAddresses().add(email);
        }
        for (String number : nonNull(contact.getTelephoneNumbers())) {
            TelephoneNumber telephone = SamlXml.build(TelephoneNumber.DEFAULT_ELEMENT_NAME);
            telephone.setNumber(number);
            person.getTelephoneNumbers().add(telephone);
        }
        return person;
    }

    private static ContactPersonTypeEnumeration contactType(String type) {
        // Matching ignores case, lower-casing with Locale.ROOT so the default locale cannot change
        // the key; "Technical" gives TECHNICAL, while null, an empty type or "security" give
        // OTHER.
        switch (type == null ? "" : type.toLowerCase(Locale.ROOT)) {
            case "technical":
                return ContactPersonTypeEnumeration.TECHNICAL;
            case "administrative":
                return ContactPersonTypeEnumeration.ADMINISTRATIVE;
            case "support":
                return ContactPersonTypeEnumeration.SUPPORT;
            case "billing":
                return ContactPersonTypeEnumeration.BILLING;
            default:
                return ContactPersonTypeEnumeration.OTHER;
        }
    }

    /**
     * An empty immutable list stands in for null so the loops need no null checks.
     */
    private static List<String> nonNull(List<String> list) {
        return list == null ? List.of() : list;
    }
}
