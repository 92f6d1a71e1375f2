package com.priritor.atlasplugins.samlsso.userauth;

/**
 * The user attribute a login was matched by in the configurations before version 10 (JSON
 * "authenticationAttribute").
 */
public enum AuthenticationAttribute {
    /**
     * Older stored configurations name these constants, so renaming one may stop them being read.
     */
    USERNAME,
    EMAIL,
    ADDITIONALID
}
