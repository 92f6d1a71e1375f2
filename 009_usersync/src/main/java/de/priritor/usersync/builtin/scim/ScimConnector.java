/*
 * Exposes one configured directory's users and groups as SCIM 2.0 resources, translating between
 * SCIM JSON payloads and the directory's user and group objects. Incoming user payloads pass
 * through the inherited attribute transformations in buildAtlasUser before the user adapter
 * creates, updates or cleans up the user. Outgoing users and groups are assembled as ScimCoreUser
 * and ScimCoreGroup, with reference URLs derived from getScimBaseUrl. Group membership is
 * reconciled by comparing the directory's current members with the submitted list. Backend
 * failures become ServerErrorException, unsupported filters and unusable lookup values become
 * BadRequestException, and missing users or groups become not-found exceptions.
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
import de.priritor.commons.util.JSONUtil;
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
import de.priritor.usersync.builtin.scim.user.ScimCoreUser;
import de.priritor.usersync.spi.AbstractConnector;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every user and group reference this class builds carries configuration.getDirectoryId(), and so
 * does the unfiltered user search, so reads and writes are all aimed at that one directory.
 */
@JsonAutoDetect
public class ScimConnector extends AbstractConnector<ScimConnectorConfiguration> {

    /**
     * Key of the identifier inside each SCIM member entry, used both when reading group members
     * from a payload and when writing member and group entries out.
     */
    protected static final String VALUE = "value";
    /**
     * Attribute under which a SCIM externalId is kept on directory groups, and the lookup
     * attribute for getUsers when it filters users by externalId.
     */
    public static final String ATTRIBUTE_SCIM_EXTERNAL_ID = "SCIM_EXTERNAL_ID";

    private static final Logger logger = LoggerFactory.getLogger(ScimConnector.class);

    /**
     * Used by every group method; user operations go through the atlasUserAdapter inherited from
     * the base class.
     */
    private final AtlasGroupAdapter atlasGroupAdapter;

    /**
     * The final argument passed to the base class is the resource path of this connector type's
     * attribute mapping template.
     */
    protected ScimConnector(@Nonnull ConnectorService connectorService,
            AtlasUserAdapter atlasUserAdapter,
            AtlasGroupAdapter atlasGroupAdapter,
            @Nonnull ScimConnectorConfiguration configuration,
            boolean newConnector,
            long lastUpdated) throws ConfigurationFailedException {
        super(connectorService,
                atlasUserAdapter,
                configuration,
                newConnector,
                lastUpdated,
                "/data/usersyncAttributeMappingTemplates/ScimConnector.json");
        this.atlasGroupAdapter = atlasGroupAdapter;
    }

    @Override
    protected void doSync(@Nonnull SyncFunction syncFunction, @Nonnull SyncStatusFacade syncStatusFacade) {
        // Reports the failure through the status facade instead of throwing, which matches
        // isCanSync returning false.
        syncStatusFacade.fail("Sync is not supported in this connector", logger);
    }

    @Override
    @Nonnull
    protected FindUserResult findUser(@Nonnull String identifier, MapStructuredData additionalData) {
        // Returns a failed result rather than throwing, which matches isCanSyncSingleUser
        // returning false.
        return FindUserResult.failed("Single User Update is not supported in this connector");
    }

    @Override
    @Nullable
    public String getAuthorizationCodeUrl() {
        // Returns the SCIM endpoint base, the same URL that getScimBaseUrl builds.
        return getScimBaseUrl();
    }

    @Nonnull
    public String getScimBaseUrl() {
        // For a base URL B and unique id 42 this yields
        // "B/rest/samlsso-admin/1.0/usersync/connector/42/scim/v2"; createUserRef and
        // createGroupRef append "/Users/<id>" or "/Groups/<id>" to it.
        return String.format("%s%s/usersync/connector/%s/scim/v2", connectorService.getBaseUrl(), "/rest/samlsso-admin/1.0", getUniqueId());
    }

    @Override
    @Nonnull
    public Class<ScimConnectorConfiguration> getConfigurationClass() {
        return ScimConnectorConfiguration.class;
    }

    @Override
    @Nonnull
    public String getTypeDisplayName() {
        return "SCIM 2.0";
    }

    @Override
    @Nonnull
    public List<String> getConnectorAttributes() {
        // The attributes offered for mapping are the flattened SCIM core user attribute paths.
        // isAllowCustomConnectorAttributes additionally permits names that are not in this list.
        return ScimCoreUser.getFlatAttributes();
    }

    @Override
    public boolean isAllowCustomConnectorAttributes() {
        return true;
    }

    /**
     * Sync, single-user sync and scheduling are all reported as unavailable, which matches doSync
     * and findUser, since both only report failure.
     */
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
    public boolean isCleanupConfigurable() {
        return true;
    }

    @Override
    public boolean isSelectableDirectory() {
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
     * The whole payload goes through the configured transformations. A user id, when given,
     * addresses the user by ATTR_ID. Otherwise the configured find-by attribute is transformed
     * separately and its first value becomes the reference. A failure of the full transformation
     * surfaces as a server error. A failed or unusable lookup transformation surfaces as a bad
     * request with scimType "invalidValue".
     */
    @Nonnull
    public AtlasUser buildAtlasUser(@Nullable String userId, @Nonnull StructuredData data) throws ScimException {
        TransformationResults transformationResults;
        try {
            transformationResults = applyTransformations(data.asMap(), null, null);
        } catch (TransformationFailedException e) {
            throw new ServerErrorException("Could not create AtlasUser because of failing transformation: " + e.getMessage(), null, e);
        }

        // Each entry of this copy becomes one builder attribute below, with the attribute name
        // mapped to its values.
        Map<String, Collection<String>> transformedAttributes = new HashMap<>(transformationResults.getTransformedAttributes());

        AtlasUserReference ref;
        // An empty id counts as absent here, so the user is then located through the lookup
        // attribute instead.
        if (userId != null && !userId.isEmpty()) {
            ref = AtlasUserReference.create("ATTR_ID", userId, configuration.getDirectoryId());
        } else {
            String findByAttributeName = configuration.getFindByAttributeName();
            AttributeTransformationResult lookupAttributeTransformationResult;
            try {
                lookupAttributeTransformationResult = transformLookupAttribute(data.asMap(), null, findByAttributeName);
            } catch (TransformationFailedException e) {
                throw new BadRequestException("Transformation for lookup attribute failed.", "invalidValue");
            }
            String findByAttributeValue = lookupAttributeTransformationResult.getFirstValue();
            // The value is checked before the drop flags, so a dropped attribute that also yields
            // no value is reported as "returned no value".
            if (findByAttributeValue == null || findByAttributeValue.isEmpty()) {
                throw new BadRequestException("Transformation for " + findByAttributeName + " returned no value", "invalidValue");
            }
            if (lookupAttributeTransformationResult.isDrop()) {
                throw new BadRequestException("Lookup attribute must not be dropped during transformation", "invalidValue");
            } else if (lookupAttributeTransformationResult.isDropAll()) {
                throw new BadRequestException("Lookup attribute transformation returned dropAll", "invalidValue");
            }
            ref = AtlasUserReference.create(findByAttributeName, findByAttributeValue, configuration.getDirectoryId());
        }

        AtlasUserBuilder atlasUserBuilder = AtlasUser.builder();
        // The reference and the target directory are both set, so createOrUpdate and update act
        // within the configured directory.
        atlasUserBuilder.findBy(ref).in(configuration.getDirectoryId());
        transformedAttributes.forEach(atlasUserBuilder::with);
        // Sets ATTR_IS_ANONYMIZED to an empty value set on every user built here. getUsers lists
        // only users on which that attribute is not present.
        atlasUserBuilder.with("ATTR_IS_ANONYMIZED", Collections.emptySet());

        return atlasUserBuilder.build();
    }

    @Nonnull
    private AtlasGroup buildAtlasGroup(@Nullable String groupname, @Nonnull StructuredData data) {
        if (groupname == null) {
            groupname = data.findOrEmpty("displayName").asString();
        }
        AtlasGroupReference ref = AtlasGroupReference.create(groupname, configuration.getDirectoryId());

        AtlasGroupBuilder atlasGroupBuilder = AtlasGroup.builder();
        atlasGroupBuilder.findBy(ref).with("ATTR_GROUPNAME", groupname)
                .with(ATTRIBUTE_SCIM_EXTERNAL_ID, data.findString("externalId"));

        List<String> memberIds = new ArrayList<>();
        StructuredData members = data.find("members");
        if (members != null && members.isList()) {
            for (StructuredData member : members.asList()) {
                String memberId = member.findString(VALUE);
                // Entries without a value are skipped, so one malformed member does not reject the
                // whole group.
                if (memberId != null) {
                    memberIds.add(memberId);
                } else if (logger.isDebugEnabled()) {
                    logger.debug("SCIM group does not contain a member value: {}", JSONUtil.asJson(member));
                }
            }
            atlasGroupBuilder.with("ATTR_MEMBERS", memberIds);
        }

        return atlasGroupBuilder.build();
    }

    /**
     * Maps fixed directory attributes onto SCIM core paths. An attribute missing on the user is
     * passed to the builder as null. The work email type is set even when the user has no
     * ATTR_EMAIL. ATTR_FULLNAME feeds both displayName and name.formatted.
     */
    @Nonnull
    public ScimCoreUser buildScimUser(@Nonnull AtlasUser atlasUser, @Nonnull Set<String> attributes, @Nonnull Set<String> excludedAttributes)
            throws ScimException {
        ScimCoreUser.ScimCoreUserBuilder builder = ScimCoreUser.builder()
                .with("id", atlasUser.get("ATTR_ID").orElse(null))
                .with("userName", atlasUser.get("ATTR_NAME").orElse(null))
                .with("externalId", atlasUser.get(ATTRIBUTE_SCIM_EXTERNAL_ID).orElse(null))
                .with("displayName", atlasUser.get("ATTR_FULLNAME").orElse(null))
                .with("name.formatted", atlasUser.get("ATTR_FULLNAME").orElse(null))
                .active(atlasUser.isActive())
                .with("emails[0].value", atlasUser.get("ATTR_EMAIL").orElse(null))
                .with("emails[0].type", "work");

        // The groups list is always set and stays empty when the user has no ATTR_GROUPS.
        List<Map<String, String>> groups = new ArrayList<>();
        if (atlasUser.get("ATTR_GROUPS").isPresent()) {
            Set<String> groupnames = atlasUser.getAttributeValues("ATTR_GROUPS");
            for (String groupname : groupnames) {
                Map<String, String> group = new HashMap<>();
                group.put(VALUE, groupname);
                group.put("display", groupname);
                // Group names double as SCIM group ids. For example, group "staff" gets value and
                // display "staff" and a "#ref" of "<base>/Groups/staff".
                group.put("#ref", createGroupRef(groupname));
                groups.add(group);
            }
        }
        builder.with("groups", groups);

        // Exclusions run after every with call, so an excluded attribute is removed even though it
        // was set above.
        excludedAttributes.forEach(builder::without);

        return builder.build();
    }

    /**
     * Both id and displayName are the directory group name, and externalId is written only when
     * the group has one. Members are written only when memberIds is non-null. Each member is typed
     * "User" and gets a "#ref" built by createUserRef, for example "<base>/Users/u1".
     */
    @Nonnull
    public ScimCoreGroup buildScimGroup(@Nonnull AtlasGroup group, @Nullable List<String> memberIds, @Nonnull Set<String> attributes, @Nonnull Set<String> excludedAttributes) throws ScimException {
        ScimCoreGroup.ScimCoreGroupBuilder builder = ScimCoreGroup.builder();

        builder.with("id", group.getGroupName());
        builder.with("displayName", group.getGroupName());
        group.get(ATTRIBUTE_SCIM_EXTERNAL_ID).ifPresent(externalId -> builder.with("externalId", externalId));

        if (memberIds != null) {
            List<Map<String, String>> members = new ArrayList<>();
            for (String userId : memberIds) {
                Map<String, String> member = new HashMap<>();
                member.put(VALUE, userId);
                member.put("type", "User");
                member.put("#ref", createUserRef(userId));
                members.add(member);
            }
            builder.with("members", members);
        }

        excludedAttributes.forEach(builder::without);

        return builder.build();
    }

    @Nonnull
    String createUserRef(@Nonnull String id) {
        return getScimBaseUrl() + "/Users/" + id;
    }

    @Nonnull
    String createGroupRef(@Nonnull String id) {
        return getScimBaseUrl() + "/Groups/" + id;
    }

    @Nullable
    public String getUserIdForUserWithExternalId(@Nonnull String attributeName, @Nonnull String attributeValue) {
        AtlasUserReference ref = AtlasUserReference.create(attributeName, attributeValue, configuration.getDirectoryId());
        // Passes the keys of the inherited attributeTransformerMap, as every user read and write
        // in this class does.
        AtlasUserResult foundUserResult = atlasUserAdapter.readFirstUniqueUser(ref, attributeTransformerMap.keySet());

        Optional<AtlasUser> optionalResultingUser = foundUserResult.getResultingUser();
        if (!optionalResultingUser.isPresent()) {
            return null;
        }

        final AtlasUser resultingUser = optionalResultingUser.get();
        final Optional<String> optionalId = resultingUser.get("ATTR_ID");
        return optionalId.orElse(null);
    }

    @Nonnull
    public List<ScimCoreUser> getUsers(int startIndex, int count, @Nullable Filter filter, @Nonnull Set<String> attributes, @Nonnull Set<String> excludedAttributes)
            throws ScimException {
        if (filter != null) {
            // The path comparison ignores case. For example, the filter userName eq "alice" looks
            // up "alice" in ATTR_NAME and then reads that user by its ATTR_ID.
            if (filter.getFilterType() == FilterType.EQUAL
                    && !filter.isCombiningFilter()
                    && "userName".equalsIgnoreCase(filter.getAttributePath().toString())) {
                String username = filter.getComparisonValue().textValue();
                String userid = getUserIdForUserWithExternalId("ATTR_NAME", username);
                if (userid == null) {
                    return Collections.emptyList();
                }
                try {
                    // A ResourceNotFoundException between the id lookup and the read gives an
                    // empty list instead of an error.
                    return Collections.singletonList(getUser(userid, attributes, excludedAttributes));
                } catch (ResourceNotFoundException e) {
                    if (logger.isDebugEnabled()) {
                        logger.debug(e.getMessage(), e);
                    }
                    return Collections.emptyList();
                }
            } else if (filter.getFilterType() == FilterType.EQUAL
                    && !filter.isCombiningFilter()
                    && "externalId".equalsIgnoreCase(filter.getAttributePath().toString())) {
                String externalId = filter.getComparisonValue().textValue();
                String userid = getUserIdForUserWithExternalId(ATTRIBUTE_SCIM_EXTERNAL_ID, externalId);
                if (userid == null) {
                    return Collections.emptyList();
                }
                try {
                    return Collections.singletonList(getUser(userid, attributes, excludedAttributes));
                } catch (ResourceNotFoundException e) {
                    if (logger.isDebugEnabled()) {
                        logger.debug(e.getMessage(), e);
                    }
                    return Collections.emptyList();
                }
            } else {
                if (logger.isErrorEnabled()) {
                    logger.error("Unsupported user filter: {}", JSONUtil.asJson(filter));
                }
                throw new BadRequestException("Unsupported filter", "invalidFilter");
            }
        }

        SearchFilterBuilder searchFilterBuilder = SearchFilter.builder().directoryId(configuration.getDirectoryId())
                .attributeFilters(AttributeFilter.notPresent("ATTR_IS_ANONYMIZED"));
        UserSearchResult searchResult;
        try {
            // The cancel handle is created fresh and nothing here cancels it, so the search runs
            // to completion.
            searchResult = atlasUserAdapter.search(searchFilterBuilder.build(), SortBy.name(), new SimpleCancelHandle());
        } catch (InvalidSearchFilterException | AtlasUserOperationFailedException | DirectoryNotFoundException e) {
            throw new ServerErrorException(e.getMessage(), null, e);
        }

        List<ScimCoreUser> users = new ArrayList<>();
        // With a positive count, one page is retrieved: startIndex 1 and count 10 become
        // retrievePage(1, 10). With a count of zero or less, the whole result is iterated, so
        // every matching user is returned.
        if (count > 0) {
            List<Optional<AtlasUser>> atlasUsers;
            try {
                atlasUsers = searchResult.retrievePage(startIndex, count);
            } catch (AtlasUserOperationFailedException e) {
                throw new ServerErrorException(e.getMessage(), null, e);
            }
            for (Optional<AtlasUser> optionalAtlasUser : atlasUsers) {
                if (optionalAtlasUser.isPresent()) {
                    users.add(buildScimUser(optionalAtlasUser.get(), attributes, excludedAttributes));
                } else if (logger.isErrorEnabled()) {
                    logger.error("Resulting User not present during while loading users");
                }
            }
        } else {
            for (Optional<AtlasUser> optionalAtlasUser : searchResult) {
                if (optionalAtlasUser.isPresent()) {
                    users.add(buildScimUser(optionalAtlasUser.get(), attributes, excludedAttributes));
                } else if (logger.isErrorEnabled()) {
                    logger.error("Resulting User not present during while loading users");
                }
            }
        }

        return users;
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
    public ScimCoreUser createOrUpdateUser(@Nonnull StructuredData data, @Nonnull Set<String> attributes, @Nonnull Set<String> excludedAttributes)
            throws ScimException {
        AtlasUser atlasUserToCreate = buildAtlasUser(null, data);

        AtlasUserResult createOrUpdateResult = atlasUserAdapter.createOrUpdate(atlasUserToCreate, configuration.getCopyBehaviour(), attributeTransformerMap.keySet());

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
        throw new ServerErrorException(String.join(" / ",
                createOrUpdateResult.getMessages().orElse(Collections.singletonList("Creating user failed"))));
    }

    @Nonnull
    public ScimCoreUser updateUser(String userId, StructuredData data, Set<String> attributes, Set<String> excludedAttributes) throws ScimException {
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
        throw new ServerErrorException(String.join(" / ",
                updateResult.getMessages().orElse(Collections.singletonList("Updating user failed"))));
    }

    /**
     * The user is first read by ATTR_ID so that a missing user ends in UserNotFoundException. The
     * user is then handed to UserCleanup, and the configured cleanup behaviour and
     * group-assignment setting decide what happens to it.
     */
    public void deleteUser(@Nonnull String userId) throws ResourceNotFoundException, ServerErrorException {
        AtlasUserReference ref = AtlasUserReference.create("ATTR_ID", userId, configuration.getDirectoryId());
        AtlasUserResult atlasUserResult = atlasUserAdapter.readFirstUniqueUser(ref, attributeTransformerMap.keySet());

        Optional<AtlasUser> optionalAtlasUser = atlasUserResult.getResultingUser();
        if (!atlasUserResult.isSuccess() || !optionalAtlasUser.isPresent()) {
            throw new UserNotFoundException(userId);
        }

        UserCleanup userCleanup = new UserCleanup(configuration.getCleanupBehaviour(), atlasUserAdapter, attributeTransformerMap.keySet(), configuration.isRemoveAllGroupAssignmentsOnCleanup());
        AtlasUserResult cleanupResult = userCleanup.cleanupUser(optionalAtlasUser.get());

        if (cleanupResult.isSuccess()) {
            if (logger.isDebugEnabled()) {
                logger.debug("Cleaned up user: {}", JSONUtil.asJson(cleanupResult));
            }
            return;
        }

        if (logger.isErrorEnabled()) {
            logger.error("Cleaning up user failed: {}", JSONUtil.asJson(cleanupResult));
        }
        throw new ServerErrorException(String.join(" / ",
                cleanupResult.getMessages().orElse(Collections.singletonList("Cleaning up user failed"))));
    }

    @Nonnull
    public List<ScimCoreGroup> getDirectoryGroups(int startIndex, int count, @Nullable Filter filter, @Nonnull Set<String> attributes, @Nonnull Set<String> excludedAttributes)
            throws ScimException {
        if (filter != null) {
            if (filter.getFilterType() == FilterType.EQUAL
                    && !filter.isCombiningFilter()
                    && "displayName".equalsIgnoreCase(filter.getAttributePath().toString())) {
                String groupname = filter.getComparisonValue().textValue();
                if (logger.isDebugEnabled()) {
                    logger.debug("Filter by groupname {}", groupname);
                }
                try {
                    return Collections.singletonList(getDirectoryGroup(groupname, attributes, excludedAttributes));
                } catch (ResourceNotFoundException e) {
                    // A missing group under an equality filter yields an empty list instead of an
                    // error.
                    logger.debug(e.getMessage());
                    return Collections.emptyList();
                }
            } else {
                if (logger.isErrorEnabled()) {
                    logger.error("Unsupported group filter: {}", JSONUtil.asJson(filter));
                }
                throw new BadRequestException("Unsupported filter", "invalidFilter");
            }
        }

        GroupSearchResult groupSearchResult;
        try {
            groupSearchResult = atlasGroupAdapter.search(startIndex, count, configuration.getDirectoryId());
        } catch (AtlasUserOperationFailedException e) {
            throw new ServerErrorException(e.getMessage(), null, e);
        }
        List<ScimCoreGroup> groups = new ArrayList<>();
        for (AtlasGroup group : groupSearchResult.getGroups()) {
            // Members are looked up by the name held in the group's reference.
            List<String> memberIds = getGroupMembers(group.getReference().getGroupName());
            groups.add(buildScimGroup(group, memberIds, attributes, excludedAttributes));
        }

        return groups;
    }

    @Nonnull
    public ScimCoreGroup getDirectoryGroup(@Nonnull String groupname, @Nonnull Set<String> attributes, @Nonnull Set<String> excludedAttributes) throws ScimException {
        AtlasGroupResult readResult = atlasGroupAdapter.read(AtlasGroupReference.create(groupname, configuration.getDirectoryId()));
        Optional<AtlasGroup> optionalResultingGroup = readResult.getResultingGroup();
        if (readResult.isSuccess() && optionalResultingGroup.isPresent()) {
            AtlasGroup group = optionalResultingGroup.get();
            List<String> memberIds = getGroupMembers(group.getReference().getGroupName());

            return buildScimGroup(group, memberIds, attributes, excludedAttributes);
        }

        if (logger.isDebugEnabled()) {
            logger.error("Group not found: {}", JSONUtil.asJson(readResult));
        }
        throw new GroupNotFoundException(groupname);
    }

    @Nonnull
    public ScimCoreGroup createDirectoryGroup(@Nonnull StructuredData data, Set<String> attributes, Set<String> excludedAttributes) throws ScimException {
        AtlasGroup atlasGroupToCreate = buildAtlasGroup(null, data);
        AtlasGroupResult findByGroupnameResult = atlasGroupAdapter.read(atlasGroupToCreate.getReference());
        if (findByGroupnameResult.isSuccess() && findByGroupnameResult.getResultingGroup().isPresent()) {
            throw new ResourceConflictException("Group with name " + atlasGroupToCreate.getGroupName() + " already exists", "uniqueness", null);
        }

        AtlasGroupResult createResult = atlasGroupAdapter.create(atlasGroupToCreate);

        Optional<AtlasGroup> optionalResultingGroup = createResult.getResultingGroup();
        if (createResult.isSuccess() && optionalResultingGroup.isPresent()) {
            if (logger.isDebugEnabled()) {
                logger.debug("Created group: {}", JSONUtil.asJson(createResult));
            }
            AtlasGroup createdGroup = optionalResultingGroup.get();
            String groupName = createdGroup.getGroupName();
            if (groupName == null) {
                throw new ServerErrorException("Group contains no groupname after creation");
            }
            // Members are taken from the group built from the payload, because creation alone does
            // not assign them here.
            setGroupMembers(groupName, atlasGroupToCreate.getAttributeValues("ATTR_MEMBERS"));
            return getDirectoryGroup(createdGroup.getGroupName(), attributes, excludedAttributes);
        }

        if (logger.isErrorEnabled()) {
            logger.error("Creating group failed: {}", JSONUtil.asJson(createResult));
        }
        throw new ServerErrorException(String.join(" / ",
                createResult.getMessages().orElse(Collections.singletonList("Creating group failed"))));
    }

    @Nonnull
    public ScimCoreGroup updateDirectoryGroup(String groupname, StructuredData data, Set<String> attributes, Set<String> excludedAttributes) throws ScimException {
        AtlasGroup atlasGroupToUpdate = buildAtlasGroup(groupname, data);

        setGroupMembers(groupname, atlasGroupToUpdate.getAttributeValues("ATTR_MEMBERS"));

        return getDirectoryGroup(groupname, attributes, excludedAttributes);
    }

    /**
     * There is no read first, unlike deleteUser, so a missing group is reported through the delete
     * result as a server error rather than as not found.
     */
    public void deleteDirectoryGroup(@Nonnull String groupname) throws ScimException {
        AtlasGroupReference ref = AtlasGroupReference.create(groupname, configuration.getDirectoryId());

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
        throw new ServerErrorException(String.join(" / ",
                deleteResult.getMessages().orElse(Collections.singletonList("Deleting group failed"))));
    }

    @Nonnull
    public List<String> getGroupMembers(@Nonnull String groupname) throws ScimException {
        List<String> members = new ArrayList<>();
        try {
            UserSearchResult directMemberships = atlasGroupAdapter.getDirectMemberships(AtlasGroupReference.create(groupname, configuration.getDirectoryId()));
            Iterator<Map<String, String>> userWithAttributesIterator = directMemberships.coreAttributesIterator();
            while (userWithAttributesIterator.hasNext()) {
                Map<String, String> coreAttributes = userWithAttributesIterator.next();
                String id = coreAttributes.get("ATTR_ID");
                if (StringUtil.isNullOrEmpty(id)) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("User has no externalId: {}", JSONUtil.asJson(coreAttributes));
                    }
                } else {
                    members.add(id);
                }
            }
        } catch (AtlasUserOperationFailedException | DirectoryNotFoundException | InvalidSearchFilterException e) {
            throw new ServerErrorException(e.getMessage(), null, e);
        }
        return members;
    }

    /**
     * Makes the group's members equal the submitted set. For example, current [u1, u2] and
     * submitted {u2, u3} give unassign [u1] and assign [u3]. A null set leaves the group
     * untouched, while an empty set removes every current member. Removals run before additions,
     * and a failure in either stops there, keeping the changes already made.
     */
    public void setGroupMembers(@Nonnull String groupname, @Nullable Set<String> memberIds) throws ScimException {
        List<String> currentMemberIds = getGroupMembers(groupname);
        if (logger.isTraceEnabled()) {
            logger.trace("Current memberIds: {}", JSONUtil.asJson(currentMemberIds));
        }

        if (memberIds == null) {
            if (logger.isDebugEnabled()) {
                logger.debug("List of memberIds is empty, no members to assign");
            }
            return;
        }
        if (logger.isTraceEnabled()) {
            logger.trace("Submitted memberIds: {}", JSONUtil.asJson(memberIds));
        }

        // A mutable copy, so that ids already present can be removed without touching the caller's
        // set.
        List<String> userIdsToAssign = new ArrayList<>(memberIds);
        List<String> userIdsToUnassign = new ArrayList<>();
        for (String currentMemberId : currentMemberIds) {
            if (!memberIds.contains(currentMemberId)) {
                userIdsToUnassign.add(currentMemberId);
            } else {
                // The submitted ids form a set, so removing one occurrence drops that id entirely
                // from the additions.
                userIdsToAssign.remove(currentMemberId);
            }
        }

        unassignDirectoryGroups(groupname, userIdsToUnassign);
        assignDirectoryGroups(groupname, userIdsToAssign);
    }

    /**
     * Makes one adapter call per id, addressing each user by ATTR_ID. The first failure throws, so
     * earlier ids stay assigned and later ones are not attempted. An empty list makes no calls.
     */
    public void assignDirectoryGroups(@Nonnull String groupname, @Nonnull List<String> membersToAdd) throws ServerErrorException {
        if (logger.isDebugEnabled()) {
            logger.debug("Assign userIds {} to group {}", JSONUtil.asJson(membersToAdd), StringUtil.sanitize(groupname));
        }

        for (String userIdToAssign : membersToAdd) {
            AtlasGroupResult assignResult = atlasGroupAdapter.addUserToGroup(
                    AtlasGroupReference.create(groupname, configuration.getDirectoryId()),
                    AtlasUserReference.create("ATTR_ID", userIdToAssign, configuration.getDirectoryId()));

            if (assignResult.isSuccess()) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Added user with id {} to group {}: {}", JSONUtil.asJson(membersToAdd), StringUtil.sanitize(groupname), JSONUtil.asJson(assignResult));
                }
            } else {
                if (logger.isErrorEnabled()) {
                    logger.error("Adding user with id {} to group {} failed: {}", JSONUtil.asJson(membersToAdd), StringUtil.sanitize(groupname), JSONUtil.asJson(assignResult));
                }
                throw new ServerErrorException(String.join(" / ",
                        assignResult.getMessages().orElse(Collections.singletonList("Assigning users failed"))));
            }
        }
    }

    /**
     * Makes one adapter call per id. The first failure throws, so earlier ids stay removed and
     * later ones keep their membership. An empty list makes no calls.
     */
    public void unassignDirectoryGroups(@Nonnull String groupname, @Nonnull List<String> membersToRemove) throws ServerErrorException {
        if (logger.isDebugEnabled()) {
            logger.debug("Unassign userIds {} from group {}", JSONUtil.asJson(membersToRemove), StringUtil.sanitize(groupname));
        }

        for (String userId : membersToRemove) {
            AtlasGroupResult unassignResult = atlasGroupAdapter.removeUserFromGroup(
                    AtlasGroupReference.create(groupname, configuration.getDirectoryId()),
                    AtlasUserReference.create("ATTR_ID", userId, configuration.getDirectoryId()));

            if (unassignResult.isSuccess()) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Removed user with id {} from group {}: {}", JSONUtil.asJson(membersToRemove), StringUtil.sanitize(groupname), JSONUtil.asJson(unassignResult));
                }
            } else {
                if (logger.isErrorEnabled()) {
                    logger.error("Removing user with id {} from group {} failed: {}", JSONUtil.asJson(membersToRemove), StringUtil.sanitize(groupname), JSONUtil.asJson(unassignResult));
                }
                throw new ServerErrorException(String.join(" / ",
                        unassignResult.getMessages().orElse(Collections.singletonList("Unassigning users failed"))));
            }
        }
    }

}
