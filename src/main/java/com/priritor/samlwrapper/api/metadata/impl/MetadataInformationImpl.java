/*
 * Stores metadata information as a mutable bean whose organization and contacts start non-null,
 * and whose setters replace null with empty values. Its copy constructor turns any
 * MetadataInformation into an independent copy, deep-copying the organization and each contact.
 */
package com.priritor.samlwrapper.api.metadata.impl;

import com.priritor.samlwrapper.api.metadata.Contact;
import com.priritor.samlwrapper.api.metadata.MetadataInformation;

import java.util.ArrayList;
import java.util.List;

/**
 * The stored form: a bean that goes to and comes back from JSON.
 */
public class MetadataInformationImpl implements MetadataInformation {

    private Organization organization = new Organization();
    private List<Contact> contacts = new ArrayList<>();

    public MetadataInformationImpl() {
    }

    public MetadataInformationImpl(MetadataInformation other) {
        // A null source leaves the empty defaults, so copying null gives the same state as the
        // no-argument constructor.
        if (other != null) {
            // A null organization in the source becomes an empty Organization rather than null.
            this.organization = other.getOrganization() == null ? new Organization() : new Organization(other.getOrganization());
            // A null contact list in the source is skipped, leaving contacts empty.
            if (other.getContacts() != null) {
                for (Contact contact : other.getContacts()) {
                    contacts.add(new Contact(contact));
                }
            }
        }
    }

    @Override
    public Organization getOrganization() {
        return organization;
    }

    public void setOrganization(Organization organization) {
        this.organization = organization == null ? new Organization() : organization;
    }

    @Override
    public List<Contact> getContacts() {
        return contacts;
    }

    public void setContacts(List<Contact> contacts) {
        this.contacts = contacts == null ? new ArrayList<>() : contacts;
    }
}
