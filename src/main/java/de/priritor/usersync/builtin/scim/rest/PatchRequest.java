/*
 * Parses a SCIM PATCH request body from JSON into a flat list of operations, each holding an op, a
 * target path and a value. fromJson requires a non-empty body and a non-empty "Operations" list,
 * and turns each entry into one or more PatchOperation objects. An entry with a path becomes one
 * operation. An entry without a path is split into one operation per key of its map value. Every
 * validation failure throws BadRequestException with SCIM error type "invalidValue" or "noTarget".
 * getOperations returns the internal mutable list itself, in request order.
 */
package de.priritor.usersync.builtin.scim.rest;

import com.unboundid.scim2.common.exceptions.BadRequestException;
import com.unboundid.scim2.common.exceptions.ScimException;

import de.priritor.commons.data.StructuredData;
import de.priritor.commons.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Implementation of SCIM-Patch requests.
 */
@SuppressWarnings("WeakerAccess")
public class PatchRequest {

    @Nonnull
    private final List<PatchOperation> operations = new ArrayList<>();

    /**
     * Only fromJson calls this, so operations are appended in the order they appear in the
     * request.
     */
    private void addOperation(PatchOperation patchOperation) {
        operations.add(patchOperation);
    }

    @Nonnull
    public List<PatchOperation> getOperations() {
        return operations;
    }

    enum Op {
        ADD, REPLACE, REMOVE;

        /**
         * Matching ignores case, so "Replace" or "REPLACE" both give REPLACE; a null or empty op
         * is reported as missing rather than as unknown.
         */
        public static Op fromString(@Nullable String opString) throws BadRequestException {
            if (StringUtil.isNullOrEmpty(opString)) {
                throw new BadRequestException("The PATCH operation object MUST contain \"op\"", "invalidValue");
            }
            for (Op value : Op.values()) {
                if (value.name().equalsIgnoreCase(opString)) {
                    return value;
                }
            }
            throw new BadRequestException("The op value is not of type \"add\", \"remove\", or \"replace\"", "invalidValue");
        }
    }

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
    @Nonnull
    public static PatchRequest fromJson(@Nullable String json) throws ScimException {
        if (StringUtil.isNullOrEmpty(json)) {
            throw new BadRequestException("Empty request", "invalidValue");
        }
        StructuredData structuredData = StructuredData.parseJson(json);

        StructuredData operations = structuredData.find("Operations");
        // An absent attribute, an empty one or one that is not a list is rejected the same way, so
        // an empty "Operations" array fails before any entry is read.
        if (operations == null || operations.isEmpty() || !operations.isList()) {
            throw new BadRequestException("The body of an HTTP PATCH request MUST contain the attribute " +
                    "\"Operations\", whose value is an array of one or more PATCH operations.", "invalidValue");
        }
        PatchRequest patchRequest = new PatchRequest();
        for (StructuredData operation : operations.asList()) {
            // The op is validated before the path, so an entry with both a bad op and no path
            // reports the op error.
            Op op = Op.fromString(operation.findString("op"));
            String path = operation.findString("path");
            // A missing value is not an error at this point, because REMOVE operations with a path
            // need no value.
            StructuredData valueData = operation.findOrEmpty("value");
            if (StringUtil.isNullOrEmpty(path)) {
                // Without a path, each map key becomes a path; for example
                // {"op":"replace","value":{"displayName":"x","active":true}} yields two REPLACE
                // operations with paths "displayName" and "active". A non-map value has no key to
                // use, so it fails with noTarget.
                if (valueData.isMap()) {
                    for (Map.Entry<String, StructuredData> stringStructuredDataEntry : valueData.asMap().entrySet()) {
                        if (StringUtil.isNullOrEmpty(stringStructuredDataEntry.getKey())) {
                            throw new BadRequestException("PATCH operation does not contain path", "noTarget");
                        }
                        patchRequest.addOperation(new PatchOperation(op, stringStructuredDataEntry.getKey(), stringStructuredDataEntry.getValue()));
                    }
                } else {
                    throw new BadRequestException("PATCH operation does not contain path", "noTarget");
                }
            } else {
                // With a path, the whole value is kept as a single operation, even when it is
                // itself a map.
                patchRequest.addOperation(new PatchOperation(op, path, valueData));
            }
        }
        return patchRequest;
    }
}
