/*
 * Holds one contact person of the SP metadata as a mutable bean, with a copy constructor for
 * independent copies. The two list fields start as empty lists, and the setters turn null into a
 * new empty list, so neither getter returns null.
 */
package com.priritor.samlwrapper.api.metadata;

import java.util.ArrayList;
import java.util.List;

/**
 * A ContactPerson of the SP metadata; type is other, technical, administrative, support or billing.
 */
public class Contact {

    /**
     * Defaults to technical until setType changes it.
     */
    private String type = "technical";
    private String firstname;
    private String lastname;
    private String company;
    private List<String> emailAddresses = new ArrayList<>();
    private List<String> telephoneNumbers = new ArrayList<>();

    public Contact() {
    }

    public Contact(Contact other) {
        this.type = other.type;
        this.firstname = other.firstname;
        this.lastname = other.lastname;
        this.company = other.company;
        // Builds new lists, so adding an address to the copy leaves the original untouched; the
        // strings themselves are shared, being immutable.
        this.emailAddresses = new ArrayList<>(other.emailAddresses);
        this.telephoneNumbers = new ArrayList<>(other.telephoneNumbers);
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getFirstname() {
        return firstname;
    }

    public void setFirstname(String firstname) {
        this.firstname = firstname;
    }

    public String getLastname() {
        return lastname;
    }

    public void setLastname(String lastname) {
        this.lastname = lastname;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    /**
     * Returns the live list, so a caller can add entries in place without calling the setter.
     */
    public List<String> getEmailAddresses() {
        return emailAddresses;
    }

    /**
     * Stores the given list itself, not a copy, so later changes by the caller show through.
     */
    public void setEmailAddresses(List<String> emailAddresses) {
        this.emailAddresses = emailAddresses == null ? new ArrayList<>() : emailAddresses;
    }

    public List<String> getTelephoneNumbers() {
        return telephoneNumbers;
    }

    public void setTelephoneNumbers(List<String> telephoneNumbers) {
        this.telephoneNumbers = telephoneNumbers == null ? new ArrayList<>() : telephoneNumbers;
    }
}
