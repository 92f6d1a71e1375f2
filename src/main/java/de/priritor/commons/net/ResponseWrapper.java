package de.priritor.commons.net;

import com.fasterxml.jackson.databind.JsonNode;

import de.priritor.commons.data.StructuredData;
import de.priritor.commons.data.StructuredDataException;
import de.priritor.commons.util.JSONUtil;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import okhttp3.Headers;

/**
 * An HTTP answer, or the failure to get one. Success means a status code 2xx.
 */
public class ResponseWrapper {

    /**
     * The code of a request that got no answer.
     */
    public static final int NO_RESPONSE = -1;

    private final int code;
    private final String body;
    private final Headers headers;
    private final Exception exception;
    /**
     * Not final, so setErrorMessage can replace it; it is the only field that changes after
     * construction.
     */
    private String message;

    /**
     * Package-private, so responses that got an answer are built only inside this package.
     */
    ResponseWrapper(int code, @Nullable String message, @Nullable String body, @Nonnull Headers headers) {
        this.code = code;
        this.message = message;
        this.body = body;
        this.headers = headers;
        this.exception = null;
    }

    /**
     * A request that failed before an answer came.
     */
    public ResponseWrapper(@Nonnull Exception exception) {
        this.code = NO_RESPONSE;
        // Some exceptions carry no message; the class name keeps getMessage from falling back to
        // "HTTP -1".
        this.message = exception.getMessage() == null ? exception.getClass().getSimpleName() : exception.getMessage();
        this.body = null;
        this.headers = Headers.of();
        this.exception = exception;
    }

    /**
     * @return the HTTP status code, or {@link #NO_RESPONSE}
     */
    public int getCode() {
        return code;
    }

    /**
     * The error message set by the caller, else the failure, else the status line's text (e.g. "Not Found", or
     * "HTTP 404" when the server sent none).
     */
    public String getMessage() {
        // An empty reason phrase, which HTTP/2 always gives, counts as none.
        if (message == null || message.isEmpty()) {
            return "HTTP " + code;
        }
        return message;
    }

    /**
     * Replaces the message, e.g. with what a failure means for the caller.
     *
     * @return this
     */
    public ResponseWrapper setErrorMessage(String errorMessage) {
        this.message = errorMessage;
        return this;
    }

    public boolean isSuccess() {
        // A failed request has code -1 and an exception, so it is never a success.
        return exception == null && code >= 200 && code < 300;
    }

    public boolean isNotFound() {
        // Only an answered 404 counts; a request without an answer does not.
        return code == 404;
    }

    @Nullable
    public String getBody() {
        return body;
    }

    @Nullable
    public Exception getException() {
        return exception;
    }

    /**
     * @return the value of the header, or null if the answer has no such header
     */
    @Nullable
    public String getHeader(@Nonnull String name) {
        // OkHttp matches header names case-insensitively; when there are several values, this
        // returns the last.
        return headers.get(name);
    }

    /**
     * @return the values of the header, in order; empty if the answer has no such header
     */
    @Nonnull
    public List<String> getHeaders(@Nonnull String name) {
        return headers.values(name);
    }

    /**
     * @return the body as structured data, or null if the body is no JSON
     */
    @Nullable
    public StructuredData getParsedJson() {
        // A blank body gives null without calling the parser.
        if (body == null || body.trim().isEmpty()) {
            return null;
        }
        try {
            return StructuredData.parseJson(body);
        } catch (StructuredDataException e) {
            return null;
        }
    }

    /**
     * @throws StructuredDataException if the body is no JSON
     */
    @Nonnull
    public StructuredData getBodyAsStructuredData() {
        return StructuredData.parseJson(body);
    }

    /**
     * @throws JSONUtil.JsonDeserializationFailedException if the body is no JSON
     */
    @Nonnull
    public JsonNode getBodyAsJsonNode() {
        // A null body also throws JsonDeserializationFailedException.
        return JSONUtil.asJsonNode(body);
    }
}
