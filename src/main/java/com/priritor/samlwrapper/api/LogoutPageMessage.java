/*
 * A message and its type for the logged-out page, both set once in the constructor; the three
 * constants are the types offered, though any string is taken.
 */
package com.priritor.samlwrapper.api;

/**
 * A message for the logged-out page, with its type ("info", "warning" or "error").
 */
public class LogoutPageMessage {

    public static final String INFO = "info";
    public static final String WARNING = "warning";
    public static final String ERROR = "error";

    private final String messageType;
    private final String message;

    public LogoutPageMessage(String messageType, String message) {
        this.messageType = messageType;
        this.message = message;
    }

    public String getMessageType() {
        return messageType;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return messageType + ": " + message;
    }
}
