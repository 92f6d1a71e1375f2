/*
 * Checked exception for certificate and key operations, carrying a message, a cause or both.
 */
package de.priritor.cert.api;

public class CertUtilException extends Exception {
    public CertUtilException(Throwable cause) {
        super(cause);
    }

    public CertUtilException(String message){
        super(message);
    }

    public CertUtilException(String s, Throwable cause) {
        super(s,cause);
    }
}
