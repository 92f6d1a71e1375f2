/*
 * Holds a SCIM list response: the fixed ListResponse schema URN, the paging counts and the
 * resources, serialized under the field name Resources. Instances come from the constructor, from
 * two factories for empty and single-resource results, or from a builder that collects resources
 * one at a time. A count of -1 means unset, and the getters then fall back to the number of
 * resources; a start index of -1 falls back to 1. Resources are kept in a set, so equal ones
 * collapse and the order is not fixed.
 */
package de.priritor.usersync.builtin.scim.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class ListResponse {
    private final Set<String> schemas;
    private final int totalResults;
    private final int itemsPerPage;
    private final int startIndex;

    @JsonProperty(value = "Resources")
    private final Set<Object> resources;

    public static class ListResponseBuilder {
        /**
         * -1 marks the value as unset. For example, a builder given three resources and no counts
         * makes a response that reports 3 total and 3 per page.
         */
        private int totalResults = -1;
        private int itemsPerPage = -1;
        private int startIndex = 1;
        /**
         * build passes this set itself, not a copy, so resources added through the builder after
         * build also show up in the built response.
         */
        private final Set<Object> resources = new HashSet<>();

        public ListResponse build() {
            return new ListResponse(totalResults, itemsPerPage, startIndex, resources);
        }

        public ListResponseBuilder totalResults(int totalResults) {
            this.totalResults = totalResults;
            return this;
        }

        public ListResponseBuilder itemsPerPage(int itemsPerPage) {
            this.itemsPerPage = itemsPerPage;
            return this;
        }

        public ListResponseBuilder startIndex(int startIndex) {
            this.startIndex = startIndex;
            return this;
        }

        public ListResponseBuilder resource(Object resource) {
            this.resources.add(resource);
            return this;
        }
    }

    public ListResponse(int totalResults, int itemsPerPage, int startIndex, Set<Object> resources) {
        this.totalResults = totalResults;
        this.itemsPerPage = itemsPerPage;
        this.startIndex = startIndex;
        this.resources = resources;
        this.schemas = Collections.singleton("urn:ietf:params:scim:api:messages:2.0:ListResponse");
    }

    public static ListResponse createEmptyListResponse(int startIndex) {
        return new ListResponse(0, 0, startIndex, new HashSet<>());
    }

    public static ListResponse createSingleResourceListResponse(int startIndex, Object resource) {
        // Collections.singleton gives an immutable set, so no more resources can be added to this
        // response.
        return new ListResponse(1, 1, startIndex, Collections.singleton(resource));
    }

    public static ListResponseBuilder builder() {
        return new ListResponseBuilder();
    }

    public Set<String> getSchemas() {
        return schemas;
    }

    public int getTotalResults() {
        return totalResults == -1 ? resources.size() : totalResults;
    }

    public int getItemsPerPage() {
        return itemsPerPage == -1 ? resources.size() : itemsPerPage;
    }

    public int getStartIndex() {
        return startIndex == -1 ? 1 : startIndex;
    }

    public Set<Object> getResources() {
        return resources;
    }

}
