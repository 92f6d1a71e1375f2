/*
 * Static helpers that turn raw SCIM query parameters into the values the connector calls take:
 * attribute name sets, parsed filters and paging bounds. convertToAttributeFilter also runs a
 * parsed equality filter through the connector's transformations, so the resulting
 * AttributeFilters use the transformed attribute names and values.
 */
package de.priritor.usersync.builtin.scim.rest;

import com.unboundid.scim2.common.exceptions.BadRequestException;
import com.unboundid.scim2.common.exceptions.ScimException;
import com.unboundid.scim2.common.exceptions.ServerErrorException;
import com.unboundid.scim2.common.filters.Filter;
import com.unboundid.scim2.common.filters.FilterType;
import com.unboundid.scim2.common.utils.Parser;

import de.priritor.atlasuser.api.user.AttributeFilter;
import de.priritor.commons.util.JSONUtil;
import de.priritor.commons.util.ListUtil;
import de.priritor.retransform.api.TransformationFailedException;
import de.priritor.usersync.api.TransformationResults;
import de.priritor.usersync.builtin.scim.ScimConnector;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ScimRequestUtils {
    private static final Logger logger = LoggerFactory.getLogger(ScimRequestUtils.class);

    private ScimRequestUtils() {}


    @Nonnull
    static Set<String> parseMultiValuedAttributes(@Nullable String excludedAttributesString) {
        if (excludedAttributesString == null || excludedAttributesString.isEmpty()) {
            return Collections.emptySet();
        }
        String[] excludedAttributesArray = excludedAttributesString.split(",");
        return Stream.of(excludedAttributesArray).collect(Collectors.toSet());
    }

    @Nullable
    static Filter parseFilter(@Nullable String filterString) throws ScimException {
        // Only null short-circuits. An empty string is still handed to the SCIM filter parser.
        if (filterString == null) {
            return null;
        }
        return Parser.parseFilter(filterString);
    }

    /**
     * A null filter gives an empty list. Any filter type other than EQUAL, including and/or
     * combinations, is rejected as an invalidFilter bad request.
     */
    @Nonnull
    static List<AttributeFilter> convertToAttributeFilter(@Nullable Filter parsedFilter, @Nonnull ScimConnector scimConnector) throws ScimException {
        List<AttributeFilter> filters = new ArrayList<>();
        if (parsedFilter == null) {
            return filters;
        }

        FilterType filterType = parsedFilter.getFilterType();

        if (filterType != FilterType.EQUAL) {
            throw new BadRequestException(filterType.getStringValue() + " is not supported", "invalidFilter");
        }

        // Example: userName eq "jdoe" yields the one-entry map {userName=jdoe}, which is then fed
        // to the transformations.
        String attributeName = parsedFilter.getAttributePath().toString();
        String attributeValue = parsedFilter.getComparisonValue().asText();

        Map<String, String> attributes = new HashMap<>();
        attributes.put(attributeName, attributeValue);

        logger.debug("incoming filter: {}", attributes);

        /* Create a filter from the incoming filter by using the existing transformations. */
        TransformationResults transformationResults;
        try {
            transformationResults = scimConnector.applyTransformations(attributes,
                                                                       null,
                                                                       null);
        }
        catch (TransformationFailedException e) {
            // A transformation failure becomes a server error, not a bad request, with the
            // original exception as its cause.
            throw new ServerErrorException("Could not create filter because of failing transformation: " + e.getMessage(),
                                           null,
                                           e);
        }

        Map<String, Collection<String>> transformedAttributes = new HashMap<>(transformationResults.getTransformedAttributes());

        if (logger.isDebugEnabled()) {
            logger.debug("transformed filter: {}", JSONUtil.asJson(transformedAttributes));
        }

        for (Map.Entry<String, Collection<String>> stringCollectionEntry : transformedAttributes.entrySet()) {
            // One equality filter is built per transformed attribute, using the first value of its
            // collection, or an empty string when the collection is empty. The value is passed
            // first and the attribute name second.
            filters.add(AttributeFilter.equalTo(ListUtil.firstOrEmptyString(new ArrayList<>(stringCollectionEntry.getValue())),
                                                stringCollectionEntry.getKey()));
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Converted filters: {}", JSONUtil.asJson(filters));
        }

        return filters;
    }

    /**
     * Examples: 1 becomes 0, 5 becomes 4, and 0 or any negative value becomes 0.
     */
    static int parseStartIndex(int startIndex) {
        // according to spec the first item is number 1, but internally we start at 0
        return Math.max(startIndex - 1, 0);
    }

    /**
     * Negative counts are clamped to 0; other values pass through unchanged.
     */
    static int parseCount(int count) {
        return Math.max(count, 0);
    }
}
