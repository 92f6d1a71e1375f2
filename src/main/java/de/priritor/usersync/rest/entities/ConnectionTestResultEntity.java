/*
 * Carries the outcome of a connection test as a list of per-endpoint results and is built through
 * Jackson creators so it can be written and read back as JSON. getAllSuccess reduces the endpoint
 * results to a single flag. EndpointResult holds one endpoint's description, address, success
 * flag, return code and body, plus three optional banner texts. Its factories each fill at most
 * the one banner they are named after, and create fills none.
 */
package de.priritor.usersync.rest.entities;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.priritor.commons.util.JSONUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class ConnectionTestResultEntity {
    private final List<EndpointResult> endpointResults;

    @JsonCreator
    public ConnectionTestResultEntity(@JsonProperty("endpointResults") @Nonnull List<EndpointResult> endpointResults) {
        // The list is copied, so later changes to the caller's list don't alter this result. A
        // null argument fails in the ArrayList constructor.
        this.endpointResults = new ArrayList<>(endpointResults);
    }

    @JsonCreator
    public ConnectionTestResultEntity() {
        // The no-argument form holds an immutable empty list, for which getAllSuccess returns
        // true.
        this.endpointResults = Collections.emptyList();
    }

    @Nonnull
    public List<EndpointResult> getEndpointResults() {
        return endpointResults;
    }

    /**
     * Checks if all endpoints were successful
     *
     * @return true if all endpoints were successful, false otherwise
     */
    public boolean getAllSuccess() {
        // allMatch on an empty stream returns true, so a result with no endpoints counts as fully
        // successful.
        return endpointResults.stream().allMatch(EndpointResult::isSuccess);
    }

    /**
     * One endpoint's outcome. Every field except success may be null.
     */
    public static class EndpointResult {
        private final String description;
        // e.g. http://localhost:8080
        private final String endpoint;
        private final boolean success;
        // e.g. 200
        private final String returnCode;
        // return value e.g. a json string
        private final String responseBody;
        // information string to show in a info banner
        private final String infoBanner;
        // information string to show in a error banner
        private final String errorBanner;
        // information string to show in a warning banner
        private final String warningBanner;

        @JsonCreator
        public EndpointResult(@JsonProperty("description") @Nullable String description,
                              @JsonProperty("endpoint") @Nullable String endpoint,
                              @JsonProperty("success") boolean success,
                              @JsonProperty("returnCode") @Nullable String returnCode,
                              @JsonProperty("responseBody") @Nullable String responseBody,
                              @JsonProperty("infoBanner") @Nullable String infoBanner,
                              @JsonProperty("errorBanner") @Nullable String errorBanner,
                              @JsonProperty("warningBanner") @Nullable String warningBanner) {
            this.description = description;
            this.endpoint = endpoint;
            this.success = success;
            this.returnCode = returnCode;
            this.responseBody = responseBody;
            this.infoBanner = infoBanner;
            this.errorBanner = errorBanner;
            this.warningBanner = warningBanner;
        }

        @Nullable
        public String getDescription() {
            return description;
        }

        @Nullable
        public String getEndpoint() {
            return endpoint;
        }

        public boolean isSuccess() {
            return success;
        }

        @Nullable
        public String getReturnCode() {
            return returnCode;
        }

        /**
         * The raw body is stored, and prettifying happens on each read. Serialized output
         * therefore shows the indented form when the body is valid JSON and the raw text
         * otherwise.
         */
        @Nullable
        public String getResponseBody() {
            // prettify response body if it is a valid json string
            return JSONUtil.isValidJson(responseBody) ? JSONUtil.prettify(responseBody) : responseBody;
        }


        @Nullable
        public String getInfoBanner() {
            return infoBanner;
        }

        @Nullable
        public String getErrorBanner() {
            return errorBanner;
        }

        @Nullable
        public String getWarningBanner() {
            return warningBanner;
        }

        /**
         * Sets only errorBanner; the info and warning banners stay null. success is passed through
         * as given rather than forced to false.
         */
        public static EndpointResult createError(@Nullable String description, @Nullable String endpoint, boolean success, @Nullable String returnCode, @Nullable String responseBody, @Nullable String errorBanner) {
            return new EndpointResult(description, endpoint, success, returnCode, responseBody, null, errorBanner, null);
        }

        public static EndpointResult createWarning(@Nullable String description, @Nullable String endpoint, boolean success, @Nullable String returnCode, @Nullable String responseBody, @Nullable String warningBanner) {
            return new EndpointResult(description, endpoint, success, returnCode, responseBody, null, null, warningBanner);
        }

        public static EndpointResult createInfo(@Nullable String description, @Nullable String endpoint, boolean success, @Nullable String returnCode, @Nullable String responseBody, @Nullable String infoBanner) {
            return new EndpointResult(description, endpoint, success, returnCode, responseBody, infoBanner, null, null);
        }


        /**
         * Builds a result with all three banners null.
         */
        public static EndpointResult create(@Nullable String description, @Nullable String endpoint, boolean success, @Nullable String returnCode, @Nullable String responseBody) {
            return new EndpointResult(description, endpoint, success, returnCode, responseBody, null, null, null);
        }
    }
}
