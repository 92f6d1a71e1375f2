/*
 * Wraps an exception so it can serve as a JSON response body, exposing its message and canonical
 * class name through getters, and can render itself as a pretty-printed JSON string.
 */
package de.priritor.reconfigure;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnore;

@JsonAutoDetect
public class ExceptionEntity {
    /**
     * Built once and shared by all instances; Jackson's ObjectWriter is immutable and thread-safe.
     */
    private static final ObjectWriter ow = new ObjectMapper().writerWithDefaultPrettyPrinter();

    @JsonIgnore private final Exception e;

    public ExceptionEntity(Exception e) {
        this.e = e;
    }

    public String getMessage() {
        return e.getMessage();
    }

    public String getType() {
        // getCanonicalName returns null for anonymous or local exception classes, so type can be
        // null.
        return e.getClass().getCanonicalName();
    }

    /**
     * Returns the exception as JSON object as String.
     */
    public String asJson() {
        try {
            return ow.writeValueAsString(this);
        } catch (JsonProcessingException jpe) {
            // A serialisation failure does not propagate; a small hand-built JSON object holding
            // the failure message is returned instead.
            return "{ \"writeJsonFailed\":\"" + jpe.getMessage() + "\"}";
        }
    }
}
