// Host stand-in: a property could not be read or written.
package com.opensymphony.module.propertyset;

public class PropertyException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public PropertyException(String message) {
        super(message);
    }
}
