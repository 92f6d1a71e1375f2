package com.priritor.atlasplugins.samlsso.servlet;

/**
 * A requested URL is refused, for example a path with path parameters.
 */
public class InvalidUrlException extends Exception {

    private static final long serialVersionUID = 1L;

    public InvalidUrlException(String url) {
        // The refused URL is put into the message unchanged.
        super("Invalid URL: " + url);
    }
}
