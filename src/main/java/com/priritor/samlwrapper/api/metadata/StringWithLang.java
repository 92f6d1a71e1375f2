/*
 * Pairs a text with its xml:lang language code as a mutable bean that can be built whole or field
 * by field. Organization copies entries through the two-argument constructor.
 */
package com.priritor.samlwrapper.api.metadata;

/**
 * A text in a language (xml:lang).
 */
public class StringWithLang {

    private String value;
    private String lang;

    public StringWithLang() {
    }

    public StringWithLang(String value, String lang) {
        this.value = value;
        this.lang = lang;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }
}
