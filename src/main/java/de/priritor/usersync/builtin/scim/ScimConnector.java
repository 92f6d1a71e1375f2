/*
 * Serves SCIM 2.0 user and group requests against one configured directory through the user and
 * group adapters. Incoming SCIM payloads run through the inherited attribute transformations and
 * become AtlasUser or AtlasGroup objects, which are written via the adapters; the stored result is
 * then read back and rebuilt as a ScimCoreUser or ScimCoreGroup response. Group membership is
 * reconciled by reading the current members (users and subgroups), working out the difference, and
 * assigning or unassigning each member with its own adapter call. Scheduled sync and single-user
 * sync are switched off, so the connector only acts as a SCIM endpoint under a base URL built from
 * its unique id.
 */
package de.priritor.usersync.builtin.scim;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.unboundid.scim2.common.exceptions.BadRequestException;
import com.unboundid.scim2.common.exceptions.ResourceConflictException;
import com.unboundid.scim2.common.exceptions.ResourceNotFoundException;
import com.unboundid.scim2.common.exceptions.ScimException;
import com.unboundid.scim2.common.exceptions.ServerErrorException;
import com.unboundid.scim2.common.filters.Filter;
import com.unboundid.scim2.common.filters.FilterType;

import de.priritor.atlasuser.api.exception.AtlasUserOperationFailedException;
import de.priritor.atlasuser.api.exception.DirectoryNotFoundException;
import de.priritor.atlasuser.api.exception.InvalidSearchFilterException;
import de.priritor.atlasuser.api.group.AtlasGroup;
import de.priritor.atlasuser.api.group.AtlasGroupAdapter;
import de.priritor.atlasuser.api.group.AtlasGroupReference;
import de.priritor.atlasuser.api.group.AtlasGroupResult;
import de.priritor.atlasuser.api.group.GroupSearchResult;
import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.atlasuser.api.user.AtlasUserReference;
import de.priritor.atlasuser.api.user.AtlasUserResult;
import de.priritor.atlasuser.api.user.AttributeFilter;
import de.priritor.atlasuser.api.user.SearchFilter;
import de.priritor.atlasuser.api.user.SortBy;
import de.priritor.atlasuser.api.user.UserSearchResult;
import de.priritor.atlasuser.impl.SimpleCancelHandle;
import de.priritor.atlasuser.impl.group.AtlasGroupBuilder;
import de.priritor.atlasuser.impl.user.AtlasUserBuilder;
import de.priritor.atlasuser.impl.user.SearchFilterBuilder;
import de.priritor.commons.data.MapStructuredData;
import de.priritor.commons.data.StructuredData;
import de.priritor.commons.util.CollectionUtil;
import de.priritor.commons.util.JSONUtil;
import de.priritor.commons.util.MapUtil;
import de.priritor.commons.util.StringUtil;
import de.priritor.retransform.api.AttributeTransformationResult;
import de.priritor.retransform.api.TransformationFailedException;
import de.priritor.usersync.api.ConnectorService;
import de.priritor.usersync.api.FindUserResult;
import de.priritor.usersync.api.SyncFunction;
import de.priritor.usersync.api.SyncStatusFacade;
import de.priritor.usersync.api.TransformationResults;
import de.priritor.usersync.api.cleanup.UserCleanup;
import de.priritor.usersync.api.exception.ConfigurationFailedException;
import de.priritor.usersync.builtin.scim.exception.GroupNotFoundException;
import de.priritor.usersync.builtin.scim.exception.UserNotFoundException;
import de.priritor.usersync.builtin.scim.group.ScimCoreGroup;
import de.priritor.usersync.builtin.scim.rest.ListResponse;
import de.priritor.usersync.builtin.scim.user.ScimCoreUser;
import de.priritor.usersync.spi.AbstractConnector;

import groovy.lang.Script;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The public methods are the SCIM operations for users, groups and memberships, and every
 * reference they build is scoped to configuration.getDirectoryId().
 */
@JsonAutoDetect
public class ScimConnector extends AbstractConnector<ScimConnectorConfiguration> {
    /**
     * Directory attribute that holds the SCIM externalId: groups store it, user and group
     * responses read it back, and getUsers looks users up by it for externalId filters.
     */
    public static final String ATTRIBUTE_SCIM_EXTERNAL_ID = "SCIM_EXTERNAL_ID";
    /**
     * Key used for member and group entries in responses and as the path read from each incoming
     * member entry.
     */
    protected static final String VALUE = "value";
    /**
     * Find expressions over incoming StructuredData, prepared once and reused by buildAtlasGroup
     * for every request instead of being built per call.
     */
    private static final Script DISPLAYNAME_EXPRESSION = StructuredData.prepareFind("displayName");
    private static final Script EXTERNAL_ID_EXPRESSION = StructuredData.prepareFind("externalId");
    private static final Script MEMBERS_EXPRESSION = StructuredData.prepareFind("members");
    private static final Script VALUE_EXPRESSION = StructuredData.prepareFind(VALUE);

    private static final Logger logger = LoggerFactory.getLogger(ScimConnector.class);

    /**
     * Handles group reads, writes and memberships; user access goes through the atlasUserAdapter
     * inherited from AbstractConnector.
     */
    private final AtlasGroupAdapter atlasGroupAdapter;

    protected ScimConnector(@Nonnull ConnectorService connectorService,
        AtlasUserAdapter atlasUserAdapter,
        AtlasGroupAdapter atlasGroupAdapter,
        @Nonnull ScimConnectorConfiguration configuration,
        boolean newConnector,
        long lastUpdated)
            throws ConfigurationFailedException {
        // The superclass receives the path of this connector's attribute mapping template along
        // with the shared connector state.
        super(connectorService, atlasUserAdapter, configuration, newConnector, lastUpdated,
                "/data/usersyncAttributeMappingTemplates/ScimConnector.json");
        this.atlasGroupAdapter = atlasGroupAdapter;
    }

    @Override
    protected void doSync(@Nonnull SyncFunction syncFunction, @Nonnull SyncStatusFacade syncStatusFacade) {
        // Full sync always fails through the status facade, matching isCanSync() returning false.
        syncStatusFacade.fail("Sync is not supported in this connector", logger);
    }

    @Nonnull
    @Override
    protected FindUserResult findUser(@Nonnull String identifier, MapStructuredData additionalData) {
        // Returns a failed result instead of throwing, matching isCanSyncSingleUser() returning
        // false.
        return FindUserResult.failed("Single User Update is not supported in this connector");
    }

    @Nullable
    @Override
    public String getAuthorizationCodeUrl() {
        // The authorization code URL is the SCIM base URL itself.
        return getScimBaseUrl();
    }

    @Nonnull
    public String getScimBaseUrl() {
        // With base URL <base> and unique id <id> this yields
        // <base>/rest/samlsso-admin/1.0/usersync/connector/<id>/scim/v2; createRefPath appends
        // /Users/ or /Groups/ to it.
        return String.format("%s%s/usersync/connector/%s/scim/v2",
                connectorService.getBaseUrl(),
                "/rest/samlsso-admin/1.0", getUniqueId());
    }

    @Nonnull
    @Override
    public Class<ScimConnectorConfiguration> getConfigurationClass() {
        return ScimConnectorConfiguration.class;
    }

    @Nonnull
    @Override
    public String getTypeDisplayName() {
        return "SCIM 2.0";
    }

    @Nonnull
    @Override
    public List<String> getConnectorAttributes() {
        // Offers the flat SCIM core user attribute names as mapping sources;
        // isAllowCustomConnectorAttributes() also allows names beyond these.
        return ScimCoreUser.getFlatAttributes();
    }

    @Override
    public boolean isAllowCustomConnectorAttributes() {
        return true;
    }

    @Override
    public boolean isCanSync() {
        return false;
    }

    @Override
    public boolean isCanSyncSingleUser() {
        return false;
    }

    @Override
    public boolean isCanBeScheduled() {
        return false;
    }

    @Override
    public boolean isAllowGroupConfiguration() {
        return false;
    }

    @Override
    public boolean isCanHaveRequiredGroups() {
        return false;
    }

    /**
     * Turns a SCIM user payload into an AtlasUser ready to write. With a non-empty userId, the
     * existing user's attributes are read by ATTR_ID and handed to the transformations, and the
     * new user is matched by ATTR_ID. Without one, the user is matched by the configured find-by
     * attribute, whose value comes from its own lookup transformation. A failing main
     * transformation becomes a ServerErrorException; an unusable lookup value becomes a
     * BadRequestException with scimType invalidValue.
     */
    @Nonnull
    public AtlasUser buildAtlasUser(@Nullable String userId, @Nonnull StructuredData data) throws ScimException {
        Map<String, Set<String>> existingAttributes = null;
        // Existing attributes stay null when no id is given or the read finds no user; only the
        // user's presence is checked, not the result's success flag.
        if (userId != null && !userId.isEmpty()) {
            AtlasUserResult result = atlasUserAdapter.readFirstUniqueUser(
                    AtlasUserReference.create("ATTR_ID", userId, configuration.getDirectoryId()));
            Optional<AtlasUser> optionalResultingUser = result.getResultingUser();
            if (optionalResultingUser.isPresent()) {
                existingAttributes = optionalResultingUser.get().getAttributes();
            }
        }

        TransformationResults transformationResults;
        try {
            // The whole raw payload map is transformed at once; any TransformationFailedException
            // is wrapped so the SCIM layer reports a server error that carries the cause.
            transformationResults = applyTransformations(data.asMap(), null, existingAttributes);
        } catch (TransformationFailedException e) {
            throw new ServerErrorException(
                    "Could not create AtlasUser because of failing transformation: " + e.getMessage(),
                    null, e);
        }
        Map<String, Collection<String>> transformedAttributes = new HashMap<>(
                transformationResults.getTransformedAttributes());

        AtlasUserReference ref;
        if (userId != null && !userId.isEmpty()) {
            // When an id is given the find-by attribute is not used at all, so its transformation
            // cannot fail this request.
            ref = AtlasUserReference.create("ATTR_ID", userId, configuration.getDirectoryId());
        } else {
            // if no id is given, the configured findByAttribute is used
            String findByAttributeName = configuration.getFindByAttributeName();

            AttributeTransformationResult lookupAttributeTransformationResult;
            try {
                // The lookup attribute is transformed on its own from the same raw payload,
                // separately from the full transformation above.
                lookupAttributeTransformationResult = transformLookupAttribute(
                        data.asMap(),
                        null, findByAttributeName);
            } catch (TransformationFailedException e) {
                throw new BadRequestException("Transformation for lookup attribute failed.", "invalidValue");
            }
            String findByAttributeValue = lookupAttributeTransformationResult.getFirstValue();
            // The missing-value check runs before the drop checks, so a dropped lookup attribute
            // that also yields no value is reported as having returned no value.
            if (findByAttributeValue == null || findByAttributeValue.isEmpty()) {
                throw new BadRequestException("Transformation for " + findByAttributeName + " returned no value", "invalidValue");
            }
            if (lookupAttributeTransformationResult.isDrop()) {
                throw new BadRequestException("Lookup attribute must not be dropped during transformation", "invalidValue");
            }
            if (lookupAttributeTransformationResult.isDropAll()) {
                throw new BadRequestException("Lookup attribute transformation returned dropAll", "invalidValue");
            }
            // For example, find-by attribute ATTR_NAME with transformed value "jdoe" gives a
            // reference (ATTR_NAME, "jdoe", directory id) that the adapter uses to match the user.
            ref = AtlasUserReference.create(findByAttributeName, findByAttributeValue, configuration.getDirectoryId());
        }

        AtlasUserBuilder atlasUserBuilder = AtlasUser.builder();
        atlasUserBuilder
                .findBy(ref)
                .in(configuration.getDirectoryId());

        // Every transformed attribute is handed to the builder under its mapped name, with its
        // full value collection.
        transformedAttributes.forEach(atlasUserBuilder::with);

        // Added after the mapped attributes and with an empty value set; getUsers lists only users
        // on whom ATTR_IS_ANONYMIZED is not present.
        atlasUserBuilder.with("ATTR_IS_ANONYMIZED", Collections.emptySet());

        return atlasUserBuilder.build();
    }

    @Nonnull
    private AtlasGroup buildAtlasGroup(@Nullable String groupName, @Nonnull StructuredData data) {
        if (groupName == null) {
            // Only createDirectoryGroup passes null here; updateDirectoryGroup supplies the name
            // from the request.
            groupName = data.findOrEmpty(DISPLAYNAME_EXPRESSION).asString();
        }
        AtlasGroupReference ref = AtlasGroupReference.create(groupName, configuration.getDirectoryId());
        AtlasGroupBuilder atlasGroupBuilder = AtlasGroup.builder();
        atlasGroupBuilder.findBy(ref)
                .with("ATTR_GROUPNAME", groupName)
                .with(ATTRIBUTE_SCIM_EXTERNAL_ID, data.findString(EXTERNAL_ID_EXPRESSION));

        List<String> memberIds = new ArrayList<>();
        StructuredData members = data.find(MEMBERS_EXPRESSION);
        // ATTR_MEMBERS is set only when members is a list; an absent members field leaves the
        // attribute unset, while an empty list sets it empty, and setMemberIdsForGroup then
        // removes every current member.
        if (members != null && members.isList()) {
            for (StructuredData member : members.asList()) {
                String memberId = member.findString(VALUE_EXPRESSION);
                // Entries without a value are skipped and logged at debug level, so the remaining
                // members are still assigned.
                if (memberId != null) {
                    memberIds.add(memberId);
                } else {
                    if (logger.isDebugEnabled()) {
                        logger.debug("SCIM group does not contain a member value: {}",
                                JSONUtil.asJson(member));
                    }
                }
            }
            atlasGroupBuilder.with("ATTR_MEMBERS", memberIds);
        }
        return atlasGroupBuilder.build();
    }

    @Nonnull
    public ScimCoreUser buildScimUser(@Nonnull AtlasUser atlasUser, @Nonnull Set<String> attributes, @Nonnull Set<String> excludedAttributes) throws ScimException {
        ScimCoreUser.ScimCoreUserBuilder builder = ScimCoreUser.builder()
                .with("id", atlasUser.get("ATTR_ID").orElse(null))
                .with("userName", atlasUser.get("ATTR_NAME").orElse(null))
                .with("externalId", atlasUser.get(ATTRIBUTE_SCIM_EXTERNAL_ID).orElse(null))
                .with("displayName", atlasUser.get("ATTR_FULLNAME").orElse(null))
                .with("name.formatted", atlasUser.get("ATTR_FULLNAME").orElse(null))
                .active(atlasUser.isActive())
                .with("emails[0].value", atlasUser.get("ATTR_EMAIL").orElse(null))
                .with("emails[0].type", "work");
        List<Map<String, String>> groups = new ArrayList<>();
        // The user's group names serve as both the SCIM value and the display text, with a $ref
        // path pointing at the connector's Groups endpoint.
        if (atlasUser.get("ATTR_GROUPS").isPresent()) {
            // Each group name yields one entry; for example "staff" becomes value "staff", display
            // "staff" and $ref <scim base>/Groups/staff.
            Set<String> groupNames = atlasUser.getAttributeValues("ATTR_GROUPS");
            for (String groupName : groupNames) {
                Map<String, String> group = new HashMap<>();
                group.put(VALUE, groupName);
                group.put("display", groupName);
                createRefPath(UserOrGroupRef.createGroupRef(groupName)).ifPresent(refPath -> group.put("$ref", refPath));
                groups.add(group);
            }
        }
        // The groups attribute is always set, as an empty list when the user has no ATTR_GROUPS.
        builder.with("groups", groups);
        excludedAttributes.forEach(builder::without);
        return builder.build();
    }

    @Nonnull
    public ScimCoreGroup buildScimGroup(@Nonnull AtlasGroup group, @Nullable Collection<UserOrGroupRef> memberRefs, @Nonnull Set<String> attributes, @Nonnull Set<String> excludedAttributes) throws ScimException {
        ScimCoreGroup.ScimCoreGroupBuilder builder = ScimCoreGroup.builder();
        builder.with("id", group.getGroupName());
        builder.with("displayName", group.getGroupName());
        group.get(ATTRIBUTE_SCIM_EXTERNAL_ID).ifPresent(externalId -> builder.with("externalId", externalId));
        if (memberRefs != null) {
            List<Map<String, String>> members = new ArrayList<>();
            for (UserOrGroupRef memberRef : memberRefs) {
                String id = memberRef.getId();
                Map<String, String> member = new HashMap<>();
                member.put(VALUE, id);
                // The member type comes from the ref's own type value, so user and subgroup
                // members stay distinguishable in the response.
                member.put("type", memberRef.getType().getValue());
                createRefPath(memberRef).ifPresent(refPath -> member.put("$ref", refPath));
                members.add(member);
            }
            builder.with("members", members);
        }
        excludedAttributes.forEach(builder::without);
        return builder.build();
    }

    @Nonnull
    private Optional<String> createRefPath(@Nonnull UserOrGroupRef ref) {
        if (ref.getType() == UserOrGroupRef.Type.USER) {
            return Optional.of(getScimBaseUrl() + "/Users/" + ref.getId());
        } else if (ref.getType() == UserOrGroupRef.Type.GROUP) {
            return Optional.of(getScimBaseUrl() + "/Groups/" + ref.getId());
        }
        // Refs of any type other than USER or GROUP get no $ref path.
        return Optional.empty();
    }

    @Nonnull
    public Optional<String> getUserIdForUserWithExternalId(@Nonnull String attributeName, @Nonnull String attributeValue) {
        AtlasUserReference ref = AtlasUserReference.create(attributeName, attributeValue, configuration.getDirectoryId());
        AtlasUserResult foundUserResult = atlasUserAdapter.readFirstUniqueUser(ref, attributeTransformerMap.keySet());
        Optional<AtlasUser> optionalResultingUser = foundUserResult.getResultingUser();
        if (!optionalResultingUser.isPresent()) {
            return Optional.empty();
        }
        AtlasUser resultingUser = optionalResultingUser.get();
        return resultingUser.get("ATTR_ID");
    }

    @Nonnull
    public ListResponse getUsers(int startIndex, int count, @Nullable Filter filter, @Nonnull Set<String> attributes, @Nonnull Set<String> excludedAttributes) throws ScimException {
        if (filter != null) {
            if (filter.getFilterType() == FilterType.EQUAL && !filter.isCombiningFilter()
                    && "userName".equalsIgnoreCase(filter.getAttributePath().toString())) {
                String username = filter.getComparisonValue().textValue();
                // The userName value is matched against ATTR_NAME; no match gives an empty list
                // response rather than an error.
                Optional<String> userid = getUserIdForUserWithExternalId("ATTR_NAME", username);
                if (!userid.isPresent()) {
                    return ListResponse.createEmptyListResponse(startIndex);
                }
                try {
                    // The user is read again by id so the response comes from the same path as
                    // getUser, including exclusions.
                    ScimCoreUser user = getUser(userid.get(), attributes, excludedAttributes);
                    return ListResponse.createSingleResourceListResponse(startIndex, user);
                } catch (ResourceNotFoundException e) {
                    if (logger.isDebugEnabled()) {
                        logger.debug(e.getMessage(), e);
                    }
                    return ListResponse.createEmptyListResponse(startIndex);
                }
            } else if (filter.getFilterType() == FilterType.EQUAL && !filter.isCombiningFilter()
                    && "externalId".equalsIgnoreCase(filter.getAttributePath().toString())) {
                String externalId = filter.getComparisonValue().textValue();
                // The externalId value is matched against the stored ATTRIBUTE_SCIM_EXTERNAL_ID
                // attribute.
                Optional<String> userid = getUserIdForUserWithExternalId(ATTRIBUTE_SCIM_EXTERNAL_ID, externalId);
                if (!userid.isPresent()) {
                    return ListResponse.createEmptyListResponse(startIndex);
                }
                try {
                    ScimCoreUser user = getUser(userid.get(), attributes, excludedAttributes);
                    return ListResponse.createSingleResourceListResponse(startIndex, user);
                } catch (ResourceNotFoundException e) {
                    if (logger.isDebugEnabled()) {
                        logger.debug(e.getMessage(), e);
                    }
                    return ListResponse.createEmptyListResponse(startIndex);
                }
            } else {
                if (logger.isErrorEnabled()) {
                    logger.error("Unsupported user filter: {}", JSONUtil.asJson(filter));
                }
                throw new BadRequestException("Unsupported filter", "invalidFilter");
            }
        } else {
            // Anonymized users, meaning those with ATTR_IS_ANONYMIZED present, are left out of the
            // listing.
            SearchFilterBuilder searchFilterBuilder = SearchFilter.builder()
                    .directoryId(configuration.getDirectoryId())
                    .attributeFilters(
                            AttributeFilter.notPresent("ATTR_IS_ANONYMIZED"));
            UserSearchResult searchResult;
            try {
                searchResult = atlasUserAdapter.search(
                        searchFilterBuilder.build(),
                        SortBy.name(),
                        new SimpleCancelHandle());

            } catch (InvalidSearchFilterException | AtlasUserOperationFailedException | DirectoryNotFoundException e) {
                // Adapter search failures are wrapped so the SCIM layer answers with a server
                // error that keeps the cause.
                throw new ServerErrorException(e.getMessage(), null, e);
            }

            // totalResults is the full search size, independent of the page that is returned.
            ListResponse.ListResponseBuilder builder = ListResponse.builder()
                    .totalResults(searchResult.size())
                    .startIndex(startIndex + 1); // TL;DR: startIndex starts counting from 1 instead of 0
            // With a positive count only the requested page is fetched, and itemsPerPage reports
            // the requested count rather than the number of users actually added. For example,
            // startIndex 20 and count 10 produce startIndex 21 and itemsPerPage 10.
            if (count > 0) {
                List<Optional<AtlasUser>> atlasUsers;
                try {
                    atlasUsers = searchResult.retrievePage(startIndex, count);
                } catch (AtlasUserOperationFailedException e) {
                    throw new ServerErrorException(e.getMessage(), null, e);
                }
                builder.itemsPerPage(count);
                for (Optional<AtlasUser> optionalAtlasUser : atlasUsers) {
                    // Empty entries in the page are logged and skipped, so fewer resources than
                    // itemsPerPage can be returned.
                    if (optionalAtlasUser.isPresent()) {
                        ScimCoreUser scimCoreUser = buildScimUser(optionalAtlasUser.get(), attributes, excludedAttributes);
                        builder.resource(scimCoreUser);
                    } else {
                        if (logger.isErrorEnabled()) {
                            logger.error("Resulting User not present during while loading users");
                        }
                    }
                }
            } else {
                // A count of zero or less returns every found user, and itemsPerPage is the full
                // result size.
                builder.itemsPerPage(searchResult.size());
                for (Optional<AtlasUser> optionalAtlasUser : searchResult) {
                    if (optionalAtlasUser.isPresent()) {
                        ScimCoreUser scimCoreUser = buildScimUser(optionalAtlasUser.get(), attributes, excludedAttributes);
                        builder.resource(scimCoreUser);
                    } else {
                        if (logger.isErrorEnabled()) {
                            logger.error("Resulting User not present during while loading users");
                        }
                    }
                }
            }
            return builder.build();
        }
    }

    @Nonnull
    public ScimCoreUser getUser(@Nonnull String userId, @Nonnull Set<String> attributes, @Nonnull Set<String> excludedAttributes) throws ScimException {
        AtlasUserReference userRef = AtlasUserReference.create("ATTR_ID", userId, configuration.getDirectoryId());
        AtlasUserResult readResult = atlasUserAdapter.readFirstUniqueUser(userRef, attributeTransformerMap.keySet());
        Optional<AtlasUser> optionalResultingUser = readResult.getResultingUser();
        if (readResult.isSuccess() && optionalResultingUser.isPresent()) {
            AtlasUser resultingUser = optionalResultingUser.get();
            return buildScimUser(resultingUser, attributes, excludedAttributes);
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Get user failed: {}", JSONUtil.asJson(readResult));
        }
        throw new UserNotFoundException(userId);
    }

    @Nonnull
    public ScimCoreUser createOrUpdateUser(@Nonnull StructuredData data, @Nonnull Set<String> attributes, @Nonnull Set<String> excludedAttributes) throws ScimException {
        AtlasUser atlasUserToCreate = buildAtlasUser(null, data);
        AtlasUserResult createOrUpdateResult = atlasUserAdapter.createOrUpdate(
                atlasUserToCreate,
                configuration.getCopyBehaviour(),
                attributeTransformerMap.keySet());
        Optional<AtlasUser> optionalResultingUser = createOrUpdateResult.getResultingUser();
        if (createOrUpdateResult.isSuccess() && optionalResultingUser.isPresent()) {
            if (logger.isDebugEnabled()) {
                logger.debug("{} user: {}", createOrUpdateResult.getOperation(), JSONUtil.asJson(createOrUpdateResult));
            }
            AtlasUser resultingUser = optionalResultingUser.get();
            return buildScimUser(resultingUser, attributes, excludedAttributes);
        }
        if (logger.isErrorEnabled()) {
            logger.error("Creating or updating user failed: {}", JSONUtil.asJson(createOrUpdateResult));
        }
        throw new ServerErrorException(String.join(" / ", createOrUpdateResult.getMessages().orElse(Collections.singletonList("Creating user failed"))));
    }

    @Nonnull
    public ScimCoreUser updateUser(@Nonnull String userId, @Nonnull StructuredData data, @Nonnull Set<String> attributes, @Nonnull Set<String> excludedAttributes) throws ScimException {
        AtlasUser atlasUserToUpdate = buildAtlasUser(userId, data);
        AtlasUserResult updateResult = atlasUserAdapter.update(atlasUserToUpdate, attributeTransformerMap.keySet());
        Optional<AtlasUser> optionalResultingUser = updateResult.getResultingUser();
        if (updateResult.isSuccess() && optionalResultingUser.isPresent()) {
            if (logger.isDebugEnabled()) {
                logger.debug("Updated user: {}", JSONUtil.asJson(updateResult));
            }
            AtlasUser resultingUser = optionalResultingUser.get();
            return buildScimUser(resultingUser, attributes, excludedAttributes);
        }
        if (logger.isErrorEnabled()) {
            logger.error("Updating user failed: {}", JSONUtil.asJson(updateResult));
        }
        throw new ServerErrorException(String.join(" / ", updateResult.getMessages().orElse(Collections.singletonList("Updating user failed"))));
    }

    @Nonnull
    public ScimCoreUser patchUser(@Nonnull String userId, @Nonnull StructuredData data,
            @Nonnull Set<StructuredData> groupsToAdd,
            @Nonnull Set<StructuredData> groupsToRemove,
            @Nonnull Set<String> attributes, @Nonnull Set<String> excludedAttributes) throws ScimException {
        AtlasUser atlasUserToUpdate = buildAtlasUser(userId, data);
        if (!CollectionUtil.isNullOrEmpty(groupsToAdd) || !CollectionUtil.isNullOrEmpty(groupsToRemove)) {
            // ATTR_GROUPS is taken off the user being written whenever group changes are
            // requested, so the later update does not also write the group attribute.
            atlasUserToUpdate = AtlasUser.builder()
                    .from(atlasUserToUpdate)
                    .without("ATTR_GROUPS")
                    .build();

            Set<String> transformedGroupsToRemove;
            Set<String> transformedGroupsToAdd;
            try {
                // Values of every transformed attribute are flattened together, whichever target
                // attribute the transformation produced them under.
                transformedGroupsToRemove = applyTransformations(MapUtil.of("groups", groupsToRemove), null, null).getTransformedAttributes().values().stream()
                        .flatMap(Collection::stream)
                        .collect(Collectors.toSet());
                transformedGroupsToAdd = applyTransformations(MapUtil.of("groups", groupsToAdd), null, null).getTransformedAttributes().values().stream()
                        .flatMap(Collection::stream)
                        .collect(Collectors.toSet());
            } catch (TransformationFailedException e) {
                throw new ServerErrorException("Transforming incoming attributes failed", null, e);
            }
            // A group present in both sets is only added; for example remove {A, B} and add {B, C}
            // end as remove {A} and add {B, C}.
            transformedGroupsToRemove.removeAll(transformedGroupsToAdd);

            for (String transformedGroup : transformedGroupsToRemove) {
                // Removal uses a user reference built straight from the id, with no lookup, while
                // addition below first resolves the id as a user or group.
                removeMemberFromGroup(Collections.singleton(UserOrGroupRef.createUserRef(userId)), transformedGroup);
            }
            for (String transformedGroup : transformedGroupsToAdd) {
                addMemberIdsToGroup(Collections.singletonList(userId), transformedGroup);
            }
        }

        // The update runs only after all membership changes succeeded, because each membership
        // failure throws.
        AtlasUserResult updateResult = atlasUserAdapter.update(atlasUserToUpdate, attributeTransformerMap.keySet());
        Optional<AtlasUser> optionalResultingUser = updateResult.getResultingUser();
        if (updateResult.isSuccess() && optionalResultingUser.isPresent()) {
            if (logger.isDebugEnabled()) {
                logger.debug("Updated user: {}", JSONUtil.asJson(updateResult));
            }
            AtlasUser resultingUser = optionalResultingUser.get();
            return buildScimUser(resultingUser, attributes, excludedAttributes);
        }
        if (logger.isErrorEnabled()) {
            logger.error("Updating user failed: {}", JSONUtil.asJson(updateResult));
        }
        throw new ServerErrorException(String.join(" / ", updateResult.getMessages().orElse(Collections.singletonList("Updating user failed"))));
    }

    /**
     * Deleting a user runs UserCleanup with the configured cleanup behaviour, group-removal flag
     * and protected group patterns rather than a plain delete. The user must first be readable by
     * ATTR_ID; otherwise UserNotFoundException is thrown before any cleanup. A failed cleanup
     * becomes a ServerErrorException with the joined messages.
     */
    public void deleteUser(@Nonnull String userId) throws ResourceNotFoundException, ServerErrorException {
        AtlasUserReference ref = AtlasUserReference.create("ATTR_ID", userId, configuration.getDirectoryId());
        AtlasUserResult atlasUserResult = atlasUserAdapter.readFirstUniqueUser(ref, attributeTransformerMap.keySet());
        Optional<AtlasUser> optionalAtlasUser = atlasUserResult.getResultingUser();
        if (atlasUserResult.isSuccess() && optionalAtlasUser.isPresent()) {
            UserCleanup userCleanup = new UserCleanup(configuration.getCleanupBehaviour(), atlasUserAdapter,
                    attributeTransformerMap.keySet(),
                    configuration.isRemoveAllGroupAssignmentsOnCleanup(),
                    configuration.getGroupsOrRegexNotBeRemoved()
            );
            AtlasUserResult cleanupResult = userCleanup.cleanupUser(optionalAtlasUser.get(), false);
            if (cleanupResult.isSuccess()) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Cleaned up user: {}", JSONUtil.asJson(cleanupResult));
                }
                return;
            }
            if (logger.isErrorEnabled()) {
                logger.error("Cleaning up user failed: {}", JSONUtil.asJson(cleanupResult));
            }
            throw new ServerErrorException(String.join(" / ", cleanupResult.getMessages().orElse(Collections.singletonList("Cleaning up user failed"))));
        }
        throw new UserNotFoundException(userId);
    }

    @Nonnull
    public ListResponse getDirectoryGroups(int startIndex, int count, @Nullable Filter filter,
            @Nonnull Set<String> attributes,
            @Nonnull Set<String> excludedAttributes) throws ScimException {
        if (filter != null) {
            if (filter.getFilterType() == FilterType.EQUAL && !filter.isCombiningFilter()
                    && "displayName".equalsIgnoreCase(filter.getAttributePath().toString())) {
                String groupName = filter.getComparisonValue().textValue();
                if (logger.isDebugEnabled()) {
                    logger.debug("Filter by groupName {}", groupName);
                }
                try {
                    ScimCoreGroup group = getDirectoryGroup(groupName, attributes, excludedAttributes);
                    // A name match yields at most one group; a missing group gives an empty list
                    // response.
                    return ListResponse.createSingleResourceListResponse(startIndex, group);
                } catch (ResourceNotFoundException e) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Group with name {} was not found", groupName, e);
                    }
                    return ListResponse.createEmptyListResponse(startIndex);
                }
            } else {
                if (logger.isErrorEnabled()) {
                    logger.error("Unsupported group filter: {}", JSONUtil.asJson(filter));
                }
            }

            // Reached only from the unsupported-filter branch, because both outcomes of the
            // displayName branch return.
            throw new BadRequestException("Unsupported filter", "invalidFilter");
        } else {
            GroupSearchResult groupSearchResult;
            try {
                groupSearchResult = atlasGroupAdapter.search(startIndex, count, configuration.getDirectoryId());
            } catch (AtlasUserOperationFailedException e) {
                throw new ServerErrorException(e.getMessage(), null, e);
            }

            // itemsPerPage echoes the requested count, not the number of groups on the page;
            // startIndex is shifted by one as in getUsers.
            ListResponse.ListResponseBuilder builder = ListResponse.builder()
                    .totalResults(groupSearchResult.getTotalGroupCount())
                    .itemsPerPage(count)
                    .startIndex(startIndex + 1); // TL;DR: startIndex starts counting from 1 instead of 0

            for (AtlasGroup group : groupSearchResult.getGroups()) {
                // Members include direct users and direct subgroups, as collected by
                // getGroupMembers.
                Collection<UserOrGroupRef> memberIds = getGroupMembers(group.getReference().getGroupName());
                ScimCoreGroup scimCoreGroup = buildScimGroup(group, memberIds, attributes, excludedAttributes);
                builder.resource(scimCoreGroup);
            }
            return builder.build();
        }
    }

    @Nonnull
    public ScimCoreGroup getDirectoryGroup(@Nonnull String groupName, @Nonnull Set<String> attributes, @Nonnull Set<String> excludedAttributes) throws ScimException {
        AtlasGroupResult readResult = atlasGroupAdapter.read(AtlasGroupReference.create(groupName, configuration.getDirectoryId()));
        Optional<AtlasGroup> optionalResultingGroup = readResult.getResultingGroup();
        if (readResult.isSuccess() && optionalResultingGroup.isPresent()) {
            AtlasGroup group = optionalResultingGroup.get();
            Collection<UserOrGroupRef> memberIds = getGroupMembers(group.getReference().getGroupName());
            return buildScimGroup(group, memberIds, attributes, excludedAttributes);
        }
        if (logger.isDebugEnabled()) {
            logger.error("Group not found: {}", JSONUtil.asJson(readResult));
        }
        throw new GroupNotFoundException(groupName);
    }

    @Nonnull
    public ScimCoreGroup createDirectoryGroup(@Nonnull StructuredData data,
            @Nonnull Set<String> attributes,
            @Nonnull Set<String> excludedAttributes) throws ScimException {
        AtlasGroup atlasGroupToCreate = buildAtlasGroup(null, data);

        AtlasGroupResult findByGroupNameResult = atlasGroupAdapter.read(atlasGroupToCreate.getReference());
        if (findByGroupNameResult.isSuccess() && findByGroupNameResult.getResultingGroup().isPresent()) {
            throw new ResourceConflictException(
                    "Group with name " + atlasGroupToCreate.getGroupName() + " already exists",
                    "uniqueness", null);
        }

        AtlasGroupResult createResult = atlasGroupAdapter.create(atlasGroupToCreate);
        Optional<AtlasGroup> optionalResultingGroup = createResult.getResultingGroup();
        if (createResult.isSuccess() && optionalResultingGroup.isPresent()) {
            if (logger.isDebugEnabled()) {
                logger.debug("Created group: {}", JSONUtil.asJson(createResult));
            }
            AtlasGroup createdGroup = optionalResultingGroup.get();
            String groupName = createdGroup.getGroupName();
            // Members cannot be assigned without a name, so this case fails before any membership
            // change.
            if (groupName == null) {
                throw new ServerErrorException("Group contains no groupName after creation");
            }
            // The requested members come from the group built from the payload, and the newly
            // created group has none yet, so this call only adds them.
            setMemberIdsForGroup(atlasGroupToCreate.getAttributeValues("ATTR_MEMBERS"),
                    groupName);
            return getDirectoryGroup(createdGroup.getGroupName(), attributes, excludedAttributes);
        }
        if (logger.isErrorEnabled()) {
            logger.error("Creating group failed: {}", JSONUtil.asJson(createResult));
        }
        throw new ServerErrorException(String.join(" / ", createResult.getMessages().orElse(Collections.singletonList("Creating group failed"))));
    }

    @Nonnull
    public ScimCoreGroup updateDirectoryGroup(@Nonnull String groupName, @Nonnull StructuredData data,
            @Nonnull Set<String> attributes,
            @Nonnull Set<String> excludedAttributes) throws ScimException {
        AtlasGroup atlasGroupToUpdate = buildAtlasGroup(groupName, data);
        setMemberIdsForGroup(atlasGroupToUpdate.getAttributeValues("ATTR_MEMBERS"), groupName);
        return getDirectoryGroup(groupName, attributes, excludedAttributes);
    }

    /**
     * Deletes the group by name in the configured directory; any unsuccessful result becomes a
     * ServerErrorException with the adapter's messages joined by " / ".
     */
    public void deleteDirectoryGroup(@Nonnull String groupName) throws ScimException {
        AtlasGroupReference ref = AtlasGroupReference.create(groupName, configuration.getDirectoryId());
        AtlasGroupResult deleteResult = atlasGroupAdapter.delete(ref);
        if (deleteResult.isSuccess()) {
            if (logger.isDebugEnabled()) {
                logger.debug("Deleted group: {}", JSONUtil.asJson(deleteResult));
            }
            return;
        }
        if (logger.isErrorEnabled()) {
            logger.error("Deleting group failed: {}", JSONUtil.asJson(deleteResult));
        }
        throw new ServerErrorException(String.join(" / ", deleteResult.getMessages().orElse(Collections.singletonList("Deleting group failed"))));
    }

    @Nonnull
    public Collection<UserOrGroupRef> getGroupMembers(@Nonnull String groupName) throws ScimException {
        List<UserOrGroupRef> members = new ArrayList<>();
        try {
            UserSearchResult directMemberships = atlasGroupAdapter.getDirectMemberships(
                    AtlasGroupReference.create(groupName, configuration.getDirectoryId()));
            Iterator<Map<String, String>> userWithAttributesIterator = directMemberships.coreAttributesIterator();
            while (userWithAttributesIterator.hasNext()) {
                Map<String, String> coreAttributes = userWithAttributesIterator.next();
                String id = coreAttributes.get("ATTR_ID");
                // A member without ATTR_ID is logged and left out, so it never appears in
                // responses and setMemberIdsForGroup never removes it.
                if (StringUtil.isNullOrEmpty(id)) {
                    // users without an id cannot be referenced as members
                    if (logger.isDebugEnabled()) {
                        logger.debug("User has no externalId: {}", JSONUtil.asJson(coreAttributes));
                    }
                    continue;
                }
                members.add(UserOrGroupRef.createUserRef(id));
            }
            // check for subgroups
            GroupSearchResult groupSearchResult = atlasGroupAdapter.getSubGroupsOf(
                    AtlasGroupReference.create(groupName, configuration.getDirectoryId()));
            // A failed subgroup search is reported with the exception the search result carries.
            if (!groupSearchResult.isSuccess()) {
                throw new ServerErrorException(groupSearchResult.getException().getMessage(), null,
                        groupSearchResult.getException());
            }
            for (AtlasGroup subgroup : groupSearchResult.getGroups()) {
                members.add(UserOrGroupRef.createGroupRef(subgroup.getReference().getGroupName()));
            }
            return members;
        } catch (AtlasUserOperationFailedException | DirectoryNotFoundException | InvalidSearchFilterException e) {
            throw new ServerErrorException(e.getMessage(), null, e);
        }
    }

    /**
     * Makes the group's direct members match memberIds. A null collection changes nothing, while
     * an empty one removes every current member. Current members are matched by id only; for
     * example, current {user u1, group g1} and requested [u1, u2] remove g1 and add u2. Removals
     * run before additions, and each step throws on the first failed assignment.
     */
    public void setMemberIdsForGroup(@Nullable Collection<String> memberIds, @Nonnull String groupName) throws ScimException {
        if (memberIds == null) {
            if (logger.isDebugEnabled()) {
                logger.debug("List of memberIds is empty, no members to assign");
            }
            return;
        }
        if (logger.isTraceEnabled()) {
            logger.trace("Submitted memberIds: {}", JSONUtil.asJson(memberIds));
        }

        Collection<UserOrGroupRef> memberRefs = getGroupMembers(groupName);
        if (logger.isTraceEnabled()) {
            logger.trace("Current memberIds: {}", JSONUtil.asJson(memberRefs));
        }
        Set<String> memberIdsToAdd = new HashSet<>(memberIds);
        Set<UserOrGroupRef> memberIdsToRemove = new HashSet<>();
        for (UserOrGroupRef memberRef : memberRefs) {
            String memberId = memberRef.getId();
            // Matching ignores the member type, so a requested id equal to a current member's id
            // keeps that member whether it is a user or a group.
            if (!memberIds.contains(memberId)) {
                memberIdsToRemove.add(memberRef);
            } else {
                memberIdsToAdd.remove(memberId);
            }
        }
        removeMemberFromGroup(memberIdsToRemove, groupName);
        addMemberIdsToGroup(memberIdsToAdd, groupName);
    }

    /**
     * Resolves each id first as a user by ATTR_ID, then as a group by name, and only then assigns.
     * Because every id is resolved before addMembersToGroup runs, one unknown id throws
     * ResourceNotFoundException before any assignment is made.
     */
    public void addMemberIdsToGroup(@Nonnull Collection<String> membersValues, @Nonnull String groupName) throws ServerErrorException, ResourceNotFoundException {
        Set<UserOrGroupRef> membersToAdd = new HashSet<>();
        for (String memberId : membersValues) {
            UserOrGroupRef ref = null;
            AtlasUserResult atlasUserResult = atlasUserAdapter.readFirstUniqueUser(AtlasUserReference.create("ATTR_ID", memberId, configuration.getDirectoryId()));
            if (atlasUserResult.isSuccess() && atlasUserResult.getResultingUser().isPresent()) {
                // An id that names both a user and a group is treated as the user.
                ref = UserOrGroupRef.createUserRef(memberId);
            }
            if (ref == null) {
                AtlasGroupResult atlasGroupResult = atlasGroupAdapter.read(AtlasGroupReference.create(memberId, configuration.getDirectoryId()));
                if (atlasGroupResult.isSuccess() && atlasGroupResult.getResultingGroup().isPresent()) {
                    ref = UserOrGroupRef.createGroupRef(memberId);
                }
            }
            if (ref == null) {
                throw new ResourceNotFoundException("Resource with id " + memberId + " could not be found.");
            }
            membersToAdd.add(ref);
        }
        addMembersToGroup(membersToAdd, groupName);
    }

    /**
     * Assigns each member with a separate adapter call, choosing group-in-group or user-in-group
     * by the ref type. The first failure throws ServerErrorException, and assignments already made
     * stay in place.
     */
    private void addMembersToGroup(@Nonnull Collection<UserOrGroupRef> memberRefs, @Nonnull String groupName) throws ServerErrorException {
        if (logger.isDebugEnabled()) {
            logger.debug("Assign members {} to group {}", JSONUtil.asJson(memberRefs), StringUtil.sanitize(groupName));
        }
        for (UserOrGroupRef memberRef : memberRefs) {
            final AtlasGroupResult assignResult;
            if (memberRef.getType() == UserOrGroupRef.Type.GROUP) {
                assignResult = atlasGroupAdapter.addGroupToGroup(
                        AtlasGroupReference.create(memberRef.getId(), configuration.getDirectoryId()),
                        AtlasGroupReference.create(groupName, configuration.getDirectoryId()));
            } else {
                assignResult = atlasGroupAdapter.addUserToGroup(
                        AtlasUserReference.create("ATTR_ID", memberRef.getId(), configuration.getDirectoryId()),
                        AtlasGroupReference.create(groupName, configuration.getDirectoryId()));
            }
            if (assignResult.isSuccess()) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Added user with id {} to group {}: {}", JSONUtil.asJson(memberRef), StringUtil.sanitize(groupName),
                            JSONUtil.asJson(assignResult));
                }
            } else {
                if (logger.isErrorEnabled()) {
                    logger.error("Adding user with id {} to group {} failed: {}", JSONUtil.asJson(memberRef), StringUtil.sanitize(groupName),
                            JSONUtil.asJson(assignResult));
                }
                throw new ServerErrorException(String.join(" / ", assignResult.getMessages().orElse(Collections.singletonList("Assigning users failed"))));
            }
        }
    }

    /**
     * Mirrors addMemberIdsToGroup: every id is resolved as a user first, then as a group, before
     * anything is removed, so an unknown id aborts the whole removal.
     */
    public void removeMemberIdsFromGroup(@Nonnull Collection<String> membersValues, @Nonnull String groupName) throws ServerErrorException, ResourceNotFoundException {
        Set<UserOrGroupRef> membersToRemove = new HashSet<>();
        for (String memberId : membersValues) {
            UserOrGroupRef ref = null;
            AtlasUserResult atlasUserResult = atlasUserAdapter.readFirstUniqueUser(AtlasUserReference.create("ATTR_ID", memberId, configuration.getDirectoryId()));
            if (atlasUserResult.isSuccess() && atlasUserResult.getResultingUser().isPresent()) {
                ref = UserOrGroupRef.createUserRef(memberId);
            }
            if (ref == null) {
                AtlasGroupResult atlasGroupResult = atlasGroupAdapter.read(AtlasGroupReference.create(memberId, configuration.getDirectoryId()));
                if (atlasGroupResult.isSuccess() && atlasGroupResult.getResultingGroup().isPresent()) {
                    ref = UserOrGroupRef.createGroupRef(memberId);
                }
            }
            if (ref == null) {
                throw new ResourceNotFoundException("Resource with id " + memberId + " could not be found.");
            }
            membersToRemove.add(ref);
        }
        removeMemberFromGroup(membersToRemove, groupName);
    }

    /**
     * Unassigns each member with a separate adapter call chosen by ref type; the first failure
     * throws, and earlier removals remain. Callers such as patchUser and setMemberIdsForGroup pass
     * refs here directly, without resolving them first.
     */
    private void removeMemberFromGroup(@Nonnull Collection<UserOrGroupRef> memberRefs, @Nonnull String groupName) throws ServerErrorException {
        if (logger.isDebugEnabled()) {
            logger.debug("Unassign members {} from group {}", JSONUtil.asJson(memberRefs), StringUtil.sanitize(groupName));
        }
        for (UserOrGroupRef memberRef : memberRefs) {
            final AtlasGroupResult unassignResult;
            if (memberRef.getType() == UserOrGroupRef.Type.GROUP) {
                unassignResult = atlasGroupAdapter.removeGroupFromGroup(
                        AtlasGroupReference.create(memberRef.getId(), configuration.getDirectoryId()),
                        AtlasGroupReference.create(groupName, configuration.getDirectoryId()));
            } else {
                unassignResult = atlasGroupAdapter.removeUserFromGroup(
                        AtlasUserReference.create("ATTR_ID", memberRef.getId(), configuration.getDirectoryId()),
                        AtlasGroupReference.create(groupName, configuration.getDirectoryId()));
            }
            if (unassignResult.isSuccess()) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Removed member with id {} from group {}: {}", JSONUtil.asJson(memberRef), StringUtil.sanitize(groupName),
                            JSONUtil.asJson(unassignResult));
                }
            } else {
                if (logger.isErrorEnabled()) {
                    logger.error("Removing member with id {} from group {} failed: {}", JSONUtil.asJson(memberRef), StringUtil.sanitize(groupName),
                            JSONUtil.asJson(unassignResult));
                }
                throw new ServerErrorException(String.join(" / ", unassignResult.getMessages().orElse(Collections.singletonList("Unassigning users failed"))));
            }
        }
    }
}
