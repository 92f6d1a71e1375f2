/*
 * Collects the status, detail and scimType of a SCIM error and renders them as a pretty-printed
 * JSON body tagged with the SCIM Error message schema. The setters return the builder for
 * chaining, and build works with any subset of them set.
 */
package de.priritor.usersync.builtin.scim.rest;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;
import javax.ws.rs.core.Response;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScimErrorResponseBuilder {
    private static final Logger logger = LoggerFactory.getLogger(ScimErrorResponseBuilder.class);

    @Nonnull
    private static final String SCHEMA = "urn:ietf:params:scim:api:messages:2.0:Error";

    @Nullable
    private String detail;
    /**
     * detail and scimType stay null unless set, and build leaves null fields out of the body.
     */
    @Nullable
    private String scimType;
    /**
     * Stays 0 if neither status overload is called before build.
     */
    private int status;


    @Nonnull
    public ScimErrorResponseBuilder detail(@Nonnull String detail) {
        this.detail = detail;
        return this;
    }

    @Nonnull
    public ScimErrorResponseBuilder status(int status) {
        this.status = status;
        return this;
    }

    /**
     * Overload that takes the enum form and keeps only its numeric code, for example NOT_FOUND
     * becomes 404.
     */
    @Nonnull
    public ScimErrorResponseBuilder status(@Nonnull Response.Status status) {
        this.status = status.getStatusCode();
        return this;
    }

    @Nonnull
    public ScimErrorResponseBuilder scimType(@Nonnull String scimType) {
        this.scimType = scimType;
        return this;
    }

    @Nonnull
    public Response build() {
        ObjectMapper mapper = new ObjectMapper();
        ObjectNode root = mapper.createObjectNode();
        ArrayNode schemas = mapper.createArrayNode();

        schemas.add(SCHEMA);
        root.set("schemas", schemas);

        if (this.scimType != null) {
            root.put("scimType", this.scimType);
        }

        if (this.detail != null) {
            root.put("detail", this.detail);
        }

        // The body carries the status as a JSON string, for example "404", while the HTTP status
        // line uses the int.
        root.put("status", String.valueOf(this.status));

        try {
            String body = mapper.writerWithDefaultPrettyPrinter().writeValueAsString(root);
            logger.debug(body);
            return Response.status(this.status)
                           .entity(body)
                           .cacheControl(AbstractResource.ccNoCache)
                           .build();
        }
        catch (IOException e) {
            // If serialisation fails, the builder falls back to a plain-text 500 instead of the
            // requested status.
            logger.error("Creating response body failed.", e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                           .entity("Creating response body failed")
                           .cacheControl(AbstractResource.ccNoCache)
                           .build();
        }

    }
}
