/*
 * Parses a SCIM PATCH body into a flat list of operations, each holding an op, a target path and
 * its value. fromJson is the only place that adds operations. It rejects an empty body, and an
 * Operations attribute that is missing, empty or not a list, with BadRequestException. An
 * operation without a path is split into one operation per key of its value map, so callers only
 * see operations that have a path. The list keeps the order of the body.
 */
package de.priritor.usersync.builtin.scim.rest;

import com.unboundid.scim2.common.exceptions.BadRequestException;
import com.unboundid.scim2.common.exceptions.ScimException;

import de.priritor.commons.data.StructuredData;
import de.priritor.commons.util.StringUtil;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PatchRequest {
    @Nonnull
    private final List<PatchOperation> operations;

    @Nonnull
    public static PatchRequest fromJson(@Nullable String json) throws ScimException {
        // A null or empty body fails here before any parsing, with the SCIM error type
        // invalidValue.
        if (StringUtil.isNullOrEmpty(json)) throw new BadRequestException("Empty request", "invalidValue");
        StructuredData structuredData = StructuredData.parseJson(json);

        // https://tools.ietf.org/html/rfc7644#section-3.5.2
        //        {
        //            "schemas":["urn:ietf:params:scim:api:messages:2.0:PatchOp"],
        //                "Operations":[{
        //            "op":"add",
        //                    "path":"members",
        //                    "value":[
        //            {
        //                    "$ref": "https://example.com/v2/Users/2819c223...413861904646",
        //                    "value": "2819c223-7f76-453a-919d-413861904646"
        //            }
        //    ]
        //        }]
        //        }
        StructuredData operations = structuredData.find(StructuredData.prepareFind("Operations"));
        // isEmpty is checked as well as isList, so an empty array is rejected: the request must
        // hold at least one operation.
        if (operations == null || operations.isEmpty() || !operations.isList())
            throw new BadRequestException("The body of an HTTP PATCH request MUST contain the attribute \"Operations\", whose value is an array of one or more PATCH operations.", "invalidValue");
        PatchRequest patchRequest = new PatchRequest();
        for (StructuredData operation : operations.asList()) {
            // The op is checked first, so an unknown or missing op fails even when path and value
            // would also be wrong.
            Op op = Op.fromString(operation.findString(StructuredData.prepareFind("op")));
            String path = operation.findString(StructuredData.prepareFind("path"));
            // findOrEmpty keeps a missing value from failing here; only a pathless operation
            // requires its value to be a map.
            StructuredData valueData = operation.findOrEmpty(StructuredData.prepareFind("value"));
            if (StringUtil.isNullOrEmpty(path)) {
                // without a path, every key of the value map is taken as path of its own operation
                if (!valueData.isMap()) throw new BadRequestException("PATCH operation does not contain path", "noTarget");
                // For example, op replace with no path and value
                // {"displayName":"x","members":[...]} yields two replace operations, one with path
                // displayName and one with path members, in the map's iteration order.
                for (Map.Entry<String, StructuredData> stringStructuredDataEntry : valueData.asMap().entrySet()) {
                    // An empty key fails the whole request even after earlier keys were added,
                    // because nothing is returned until every operation has parsed.
                    if (StringUtil.isNullOrEmpty(stringStructuredDataEntry.getKey()))
                        throw new BadRequestException("PATCH operation does not contain path", "noTarget");
                    patchRequest.addOperation(new PatchOperation(op, stringStructuredDataEntry.getKey(), stringStructuredDataEntry.getValue()));
                }
            } else {
                patchRequest.addOperation(new PatchOperation(op, path, valueData));
            }
        }
        return patchRequest;
    }

    public PatchRequest() {
        this.operations = new ArrayList<>();
    }

    private void addOperation(PatchOperation patchOperation) {
        this.operations.add(patchOperation);
    }

    @Nonnull
    public List<PatchOperation> getOperations() {
        // Returns the live list, not a copy, so a caller that changes it changes this request.
        return operations;
    }

    /**
     * One parsed operation with final fields; when built by fromJson, its path is never null or
     * empty.
     */
    static class PatchOperation {
        @Nonnull
        private final Op op;
        @Nonnull
        private final String path;
        @Nonnull
        private final StructuredData value;

        public PatchOperation(@Nonnull Op op, @Nonnull String path, @Nonnull StructuredData value) {
            this.op = op;
            this.path = path;
            this.value = value;
        }

        @Nonnull
        public Op getOp() {
            return op;
        }

        @Nonnull
        public String getPath() {
            return path;
        }

        @Nonnull
        public StructuredData getValue() {
            return value;
        }
    }

    enum Op {
        ADD,
        REPLACE,
        REMOVE;

        /**
         * Matching ignores case, so add, Add and ADD all give ADD. Null, empty or any other text
         * throws BadRequestException with invalidValue.
         */
        public static Op fromString(@Nullable String opString) throws BadRequestException {
            if (StringUtil.isNullOrEmpty(opString)) throw new BadRequestException("The PATCH operation object MUST contain \"op\"", "invalidValue");
            for (Op value : Op.values()) {
                if (value.name().equalsIgnoreCase(opString)) return value;
            }
            throw new BadRequestException("The op value is not of type \"add\", \"remove\", or \"replace\"", "invalidValue");
        }
    }
}
