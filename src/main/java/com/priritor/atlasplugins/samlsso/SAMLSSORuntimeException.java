/*
 * Unchecked exception that carries a message together with its underlying cause.
 */
package com.priritor.atlasplugins.samlsso;

public class SAMLSSORuntimeException extends RuntimeException {

  public SAMLSSORuntimeException(String message, Throwable cause) {
    super(message, cause);
  }

}
