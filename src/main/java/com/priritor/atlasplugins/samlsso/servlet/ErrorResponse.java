package com.priritor.atlasplugins.samlsso.servlet;

/**
 * The body of a REST error answer: {"message": "..."}, the form of the add-on's other JSON messages.
 */
public class ErrorResponse {

    /**
     * Serialised as the only field, so the body is {"message": "..."}.
     */
    private final String message;

    public ErrorResponse(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
