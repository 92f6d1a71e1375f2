/*
 * Describes the organisation and the contacts an SP publishes in its metadata. Organization is a
 * nested mutable bean holding three lists of StringWithLang. Its copy constructor rebuilds every
 * entry, so a copy shares no mutable object with its source. Its setters turn null into an empty
 * list.
 */
package com.priritor.samlwrapper.api.metadata;

import java.util.ArrayList;
import java.util.List;

/**
 * What the SP metadata says about the organisation behind the SP and whom to contact.
 */
public interface MetadataInformation {

    Organization getOrganization();

    List<Contact> getContacts();

    /**
     * Names, display names and URLs of the organisation, each in one or more languages.
     */
    class Organization {

        private List<StringWithLang> names = new ArrayList<>();
        private List<StringWithLang> displayNames = new ArrayList<>();
        private List<StringWithLang> urls = new ArrayList<>();

        public Organization() {
        }

        /**
         * Deep copy: each StringWithLang is rebuilt, so calling setValue on a copied entry leaves
         * the source untouched.
         */
        public Organization(Organization other) {
            this.names = copy(other.names);
            this.displayNames = copy(other.displayNames);
            this.urls = copy(other.urls);
        }

        /**
         * Keeps order and length; for example, two names in the source give two new entries with
         * the same value and lang, in the same order.
         */
        private static List<StringWithLang> copy(List<StringWithLang> list) {
            List<StringWithLang> copy = new ArrayList<>();
            for (StringWithLang entry : list) {
                copy.add(new StringWithLang(entry.getValue(), entry.getLang()));
            }
            return copy;
        }

        public List<StringWithLang> getNames() {
            return names;
        }

        /**
         * Null becomes an empty list, so getNames never returns null; a non-null list is stored as
         * given, not copied.
         */
        public void setNames(List<StringWithLang> names) {
            this.names = names == null ? new ArrayList<>() : names;
        }

        public List<StringWithLang> getDisplayNames() {
            return displayNames;
        }

        public void setDisplayNames(List<StringWithLang> displayNames) {
            this.displayNames = displayNames == null ? new ArrayList<>() : displayNames;
        }

        public List<StringWithLang> getUrls() {
            return urls;
        }

        public void setUrls(List<StringWithLang> urls) {
            this.urls = urls == null ? new ArrayList<>() : urls;
        }
    }
}
