/*
 * PKCE challenge methods, each with the string value it uses.
 */
package com.priritor.atlasplugins.samlsso.oidcandoauth.oauth2;

public enum PkceType{
    S256,
    PLAIN;
    public static final String S256_VALUE = "S256";
    public static final String PLAIN_VALUE = "plain";
}
