/*
 * Reads a SAML SSO configuration from JSON, upgrades older versions in place on the Jackson tree,
 * and binds the result to ConfigurationData. load picks the effective node, migrate reads its
 * version and runs every step from that version up to the current one, and each step first checks
 * and bumps the version through updateVersion. The steps edit the same ObjectNode and the IdP
 * nodes that getIdPs returns. createAttributeTransformationConfig and guessIdpType are public
 * helpers that the V9→V10 step also uses to build attribute mappings and IdP types.
 */
package com.priritor.atlasplugins.samlsso.configuration;

import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;
import com.priritor.atlasplugins.samlsso.HostProduct;
import com.priritor.atlasplugins.samlsso.userauth.AuthenticationAttribute;
import com.priritor.samlwrapper.api.SAMLWrapper;

import de.priritor.commons.util.boundedregex.RegexAndReplacement;
import de.priritor.retransform.config.AttributeTransformationConfig;
import de.priritor.retransform.config.Source;
import de.priritor.retransform.config.Target;
import de.priritor.retransform.config.Transformations.DropOption;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@ExportAsService
@Component
public class JsonConfigurationLoader {

    private static final Logger logger = LoggerFactory.getLogger(JsonConfigurationLoader.class);

    private static final String KEY_VERSION = "version";

    /**
     * Top-level key of the array of URL patterns that the V8→V9 step adds to on HostProduct.JIRA.
     */
    public static final String NON_SSO_DESTINATIONS = "nonSsoDestinations";

    /**
     * Per-IdP flag key. Each migration from V7 onward writes false into any IdP that lacks it and
     * keeps an existing value.
     */
    public static final String DENY_MESSAGES_SIGNED_WITH_EXPIRED_CERTIFICATES =
        "denyMessagesSignedWithExpiredCertificates";


    private final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Parses jsonData, migrates it to the current version and binds it to ConfigurationData;
     * Jackson IOExceptions are wrapped in ConfigurationLoadException.
     */
    public ConfigurationData load(final String jsonData, final HostProduct hostProduct) throws ConfigurationLoadException {

        try {
            final JsonNode jsonNode = objectMapper.readTree(jsonData);

            final JsonNode effectiveJsonNode;

            // Wrapped exports are unwrapped. configurationData is checked first, so if both
            // wrappers exist, samlConfiguration is ignored; otherwise the root itself is the
            // configuration.
            if (jsonNode.has("configurationData")) {
                logger.debug("Data has a child node 'configurationData', using the data from there.");
                effectiveJsonNode = jsonNode.get("configurationData");
            } else if (jsonNode.has("samlConfiguration")) {
                logger.debug("Data has a child node 'samlConfiguration', using the data from there.");
                effectiveJsonNode = jsonNode.get("samlConfiguration");
            } else {
                effectiveJsonNode = jsonNode;
            }

            // Must run before binding: it rewrites old keys into the shape ConfigurationData
            // expects, directly inside effectiveJsonNode.
            migrate(effectiveJsonNode, hostProduct);

            return objectMapper.treeToValue(effectiveJsonNode, ConfigurationData.class);
        } catch (IOException e) {
            throw new ConfigurationLoadException("Loading JSON-configuration failed", e);
        }
    }

    private void migrate(final JsonNode jsonNode, final HostProduct hostProduct)
        throws ConfigurationMigrationException {
        // A root that is null or not a JSON object fails here, before any version check.
        final ObjectNode objectNode = JsonConfigurationLoader.asObjectNode(jsonNode);
        final int configVersion = JsonConfigurationLoader.readVersion(objectNode);

        // Each older version runs every later step in order, so a V7 file passes
        // V7→V8→V9→V10→V12. Versions below 7, a missing version (read as 0), 11 and anything above
        // the current version are rejected.
        if (configVersion == ConfigurationData.CURRENT_VERSION) {
            logger.debug("JSON configuration version {} is up to date, no need to migrate", configVersion);
        } else if (configVersion == 7) {
            migrateV7toV8(objectNode);
            migrateV8toV9(objectNode, hostProduct);
            migrateV9toV10(objectNode, hostProduct);
            migrateV10toV12(objectNode);
        } else if (configVersion == 8) {
            migrateV8toV9(objectNode, hostProduct);
            migrateV9toV10(objectNode, hostProduct);
            migrateV10toV12(objectNode);
        } else if (configVersion == 9) {
            migrateV9toV10(objectNode, hostProduct);
            migrateV10toV12(objectNode);
        } else if (configVersion == 10) {
            migrateV10toV12(objectNode);
        } else {
            throw new ConfigurationMigrationException("Unsupported JSON configuration version " + configVersion);
        }
    }

    /**
     * Builds one mapping from a SAML attribute to a target, with the target left for the caller to
     * fill. A missing, null or blank name falls back to defaultIfNull, and if that is null too,
     * the result is null, meaning "no mapping". A name containing "{" becomes a combiner
     * expression, for example "{givenName} {sn}" gives FIELD_COMBINER, and "mail" gives SINGLE
     * with key "mail". transformationsNode is read as a list of regex/replacement pairs; a
     * non-empty list enables them.
     */
    @Nullable
    public AttributeTransformationConfig createAttributeTransformationConfig(final JsonNode fieldNameNode,
        final String defaultIfNull,
        final JsonNode transformationsNode) {

        final AttributeTransformationConfig config = new AttributeTransformationConfig();
        final String fieldName;
        // asText() of an object or array node is an empty string, so such a node also counts as
        // blank here and takes the default.
        if (fieldNameNode == null || fieldNameNode.isNull() || fieldNameNode.asText() == null ||
            fieldNameNode.asText().trim().isEmpty()) {
            if (defaultIfNull == null) {
                return null;
            } else {
                fieldName = defaultIfNull;
            }
        } else {
            fieldName = fieldNameNode.asText();
        }

        if (fieldName.contains("{")) {
            config.source.type = Source.Type.FIELD_COMBINER;
            config.source.fieldCombinerExpression = fieldName;
        } else {
            config.source.type = Source.Type.SINGLE;
            config.source.key = fieldName;
        }

        if (transformationsNode != null) {
            try {
                final List<RegexAndReplacement> useridTransformationRegex = objectMapper.readValue(transformationsNode.traverse(),
                    new TypeReference<List<RegexAndReplacement>>() {});
                if (useridTransformationRegex != null && !useridTransformationRegex.isEmpty()) {
                    config.transformations.regexAndReplacement.items = useridTransformationRegex;
                    config.transformations.regexAndReplacement.enabled = true;
                }
            } catch (IOException e) {
                logger.warn("Reading tranformation for {} failed", fieldName, e);
            }
        }
        return config;
    }

    /**
     * Turns the flat per-IdP user attribute fields into the attributeTransformations list and the
     * related lookup keys. It adds an idpType guess, a default for the expired-certificate flag,
     * findByAttributeName and userSyncLookupTransformation. The old keys stay in the node.
     */
    private void migrateV9toV10(final ObjectNode configurationDataNode, final HostProduct hostProduct)
        throws ConfigurationMigrationException {
        updateVersion(configurationDataNode, 9, 10);

        logger.warn("Add changes to update from V9 to V10 for {} here...", hostProduct);

        final List<ObjectNode> idps = getIdPs(configurationDataNode);
        for (final ObjectNode idp : idps) {
            final JsonNode entityIdNode = idp.get("entityId");
            if (entityIdNode != null) {
                // Overwrites any idpType already present, guessed from the entity ID text.
                idp.set("idpType", TextNode.valueOf(guessIdpType(entityIdNode.asText()).name()));
            }
            if (idp.get("denyMessagesSignedWithExpiredCertificates") == null) {
                idp.put("denyMessagesSignedWithExpiredCertificates", false);
            }

            // Maps the old authenticationAttribute enum name to the attribute used to find users:
            // EMAIL gives ATTR_EMAIL, ADDITIONALID gives ATTR_ADDITIONAL_ID, and anything else, or
            // a missing value, keeps ATTR_NAME.
            String findByAttributeName = "ATTR_NAME";
            final JsonNode authenticationAttributeNode = idp.get("authenticationAttribute");
            if (authenticationAttributeNode != null && !authenticationAttributeNode.isNull() &&
                authenticationAttributeNode.asText() != null && !authenticationAttributeNode.asText()
                .trim()
                .isEmpty()) {
                final String authenticationAttribute = authenticationAttributeNode.asText();
                if (AuthenticationAttribute.EMAIL.name().equals(authenticationAttribute)) {
                    findByAttributeName = "ATTR_EMAIL";
                }
                if (AuthenticationAttribute.ADDITIONALID.name().equals(authenticationAttribute)) {
                    findByAttributeName = "ATTR_ADDITIONAL_ID";
                }
            }
            idp.set("findByAttributeName", objectMapper.valueToTree(findByAttributeName));

            // The user sync lookup reads NameID unless attributeForUserSyncLookup names another
            // attribute; its regex list comes from userSyncLookupTransformations.
            AttributeTransformationConfig userSyncLookupTranformationConfig =
                createAttributeTransformationConfig(idp.get("attributeForUserSyncLookup"), "ATTR_NAMEID",
                    idp.get("userSyncLookupTransformations"));
            if (userSyncLookupTranformationConfig == null) {
                userSyncLookupTranformationConfig = AttributeTransformationConfig.simple("ATTR_NAMEID");
            }
            idp.set("userSyncLookupTransformation", objectMapper.valueToTree(userSyncLookupTranformationConfig));

            // Collected in a fixed order: userid, email, full name, additional ID, groups,
            // organizations. Only mappings that resolved to a name are added.
            final List<AttributeTransformationConfig> attributeTransformationConfigs = new ArrayList<>();

            AttributeTransformationConfig useridTransformationConfig = null;
            // Only an explicit false for useridMatchesNameId reads the userid from
            // useridAttribute; a missing flag takes the else branch.
            if (idp.get("useridMatchesNameId") != null && !idp.get("useridMatchesNameId").asBoolean()) {
                useridTransformationConfig =
                    createAttributeTransformationConfig(idp.get("useridAttribute"), "ATTR_NAMEID",
                        idp.get("useridTransformations"));
                if (useridTransformationConfig != null) {
                    useridTransformationConfig.target.type = Target.Type.SYSTEM;
                    useridTransformationConfig.target.name = "ATTR_NAME";
                    // Lower-casing of the userid is on only when lowercaseConvert is present and
                    // true.
                    useridTransformationConfig.transformations.toLowerCase =
                        idp.get("lowercaseConvert") != null && idp.get("lowercaseConvert").asBoolean();

                    attributeTransformationConfigs.add(useridTransformationConfig);
                }
            } else {
                // The useridTransformationConfig is used to check if there is a valid attribute for the userid. If not, we don't allow user creation.
                // Since useridMatchesNameId... set the ATTR_NAMEID as default userid anyway, we can safely assume the userid is present.
                useridTransformationConfig =
                    AttributeTransformationConfig.simple("ATTR_NAMEID", Target.Type.SYSTEM, "ATTR_NAME");
                attributeTransformationConfigs.add(useridTransformationConfig);
            }

            // When users are found by e-mail, the e-mail mapping defaults to NameID, so such an
            // IdP always has one. For example, with authenticationAttribute EMAIL and no
            // emailAttribute, ATTR_NAMEID maps to ATTR_EMAIL; otherwise a missing emailAttribute
            // means no e-mail mapping.
            final String emailAttributeDefaultValue = "ATTR_EMAIL".equals(findByAttributeName) ? "ATTR_NAMEID" : null;
            final AttributeTransformationConfig emailTransformationConfig = createAttributeTransformationConfig(
                idp.get("emailAttribute"), emailAttributeDefaultValue, null);
            if (emailTransformationConfig != null) {
                emailTransformationConfig.target.type = Target.Type.SYSTEM;
                emailTransformationConfig.target.name = "ATTR_EMAIL";
                attributeTransformationConfigs.add(emailTransformationConfig);
            }

            final AttributeTransformationConfig fullNameTransformationConfig =
                createAttributeTransformationConfig(idp.get("fullnameAttribute"), null, null);
            if (fullNameTransformationConfig != null) {
                fullNameTransformationConfig.target.type = Target.Type.SYSTEM;
                fullNameTransformationConfig.target.name = "ATTR_FULLNAME";
                attributeTransformationConfigs.add(fullNameTransformationConfig);
            }


            // Same rule for the additional ID: NameID is the default only when users are found by
            // the additional ID. This mapping targets CROWD rather than SYSTEM.
            final String additionalIdAttributeDefaultValue =
                "ATTR_ADDITIONAL_ID".equals(findByAttributeName) ? "ATTR_NAMEID" : null;
            final AttributeTransformationConfig additionalIdTransformationConfig =
                createAttributeTransformationConfig(idp.get("additionalIdAttribute"), additionalIdAttributeDefaultValue,
                    null);
            if (additionalIdTransformationConfig != null) {
                additionalIdTransformationConfig.target.type = Target.Type.CROWD;
                additionalIdTransformationConfig.target.name = "ATTR_ADDITIONAL_ID";
                attributeTransformationConfigs.add(additionalIdTransformationConfig);
            }

            final AttributeTransformationConfig groupTransformationConfig =
                createAttributeTransformationConfig(idp.get("groupAttribute"), null, idp.get("groupTransformations"));
            if (groupTransformationConfig != null) {
                groupTransformationConfig.target.type = Target.Type.SYSTEM;
                groupTransformationConfig.target.name = "ATTR_GROUPS";
                // With skipUntransformedGroups, a group value that no regex matched is dropped
                // instead of being kept unchanged.
                if (idp.get("skipUntransformedGroups") != null && idp.get("skipUntransformedGroups").asBoolean()) {
                    groupTransformationConfig.transformations.regexAndReplacement.dropOption =
                        DropOption.DROP_VALUE_IF_NOT_APPLIED;
                }
                groupTransformationConfig.transformations.toLowerCase =
                    idp.get("lowercaseConvertGroups") != null && idp.get("lowercaseConvertGroups").asBoolean();
                attributeTransformationConfigs.add(groupTransformationConfig);
            }

            // Organization values go to the JIRA.ATTR_ORGANIZATIONS target, with the same drop
            // rule controlled by skipUntransformedOrganizations.
            final AttributeTransformationConfig customerOrgTransformationConfig =
                createAttributeTransformationConfig(idp.get("organizationAttribute"), null,
                    idp.get("organizationTransformations"));
            if (customerOrgTransformationConfig != null) {
                customerOrgTransformationConfig.target.type = Target.Type.SYSTEM;
                customerOrgTransformationConfig.target.name = "JIRA.ATTR_ORGANIZATIONS";
                if (idp.get("skipUntransformedOrganizations") != null &&
                    idp.get("skipUntransformedOrganizations").asBoolean()) {
                    customerOrgTransformationConfig.transformations.regexAndReplacement.dropOption =
                        DropOption.DROP_VALUE_IF_NOT_APPLIED;
                }
                attributeTransformationConfigs.add(customerOrgTransformationConfig);
            }

            // Replaces any existing attributeTransformations array with the list built above.
            idp.set("attributeTransformations", objectMapper.valueToTree(attributeTransformationConfigs));
            // User creation is switched off when a full name, e-mail or userid mapping could not
            // be built. When all three exist, the stored enableUserCreation value is left
            // unchanged.
            if (fullNameTransformationConfig == null || emailTransformationConfig == null ||
                useridTransformationConfig == null) {
                idp.set("enableUserCreation", objectMapper.valueToTree(false));
            }
        }
    }

    /**
     * On HostProduct.JIRA, ensures nonSsoDestinations contains the pattern for the events-dismiss
     * URL. The array is created if missing, and a non-array value fails. Every IdP then gets the
     * expired-certificate flag default.
     */
    private static void migrateV8toV9(final ObjectNode configurationDataNode, final HostProduct hostProduct)
        throws ConfigurationMigrationException {
        updateVersion(configurationDataNode, 8, 9);
        if (hostProduct == HostProduct.JIRA) {
            final String nonSsoDestinationsMandatoryObtentionDismissUrl = ".*/secure/johnson/events/dismiss";
            JsonNode nonSsoNode = configurationDataNode.get(NON_SSO_DESTINATIONS);
            if (nonSsoNode == null) {
                nonSsoNode = JsonNodeFactory.instance.arrayNode();
            }
            if (!(nonSsoNode instanceof ArrayNode)) {
                throw new ConfigurationMigrationException("nonSsoDestiations is no ArrayNode");
            }
            final ArrayNode nonSsoArrayNode = (ArrayNode) nonSsoNode;
            final List<String> nonSsoUrls = new ArrayList<>();
            // Non-text entries yield null here and never equal the pattern, so the pattern is
            // still added once.
            nonSsoNode.forEach(node3 -> nonSsoUrls.add(node3.textValue()));
            if (!nonSsoUrls.contains(nonSsoDestinationsMandatoryObtentionDismissUrl)) {
                nonSsoArrayNode.add(nonSsoDestinationsMandatoryObtentionDismissUrl);
                // Re-attaching the array is needed when it was created above, because a new array
                // is not yet part of the tree; for an existing array it replaces the node with
                // itself.
                configurationDataNode.remove(NON_SSO_DESTINATIONS);
                configurationDataNode.set(NON_SSO_DESTINATIONS, nonSsoArrayNode);
            }
        }
        for (final ObjectNode idpObjectNode : getIdPs(configurationDataNode)) {
            if (idpObjectNode.get(DENY_MESSAGES_SIGNED_WITH_EXPIRED_CERTIFICATES) == null) {
                idpObjectNode.put(DENY_MESSAGES_SIGNED_WITH_EXPIRED_CERTIFICATES, false);
            }
        }
    }

    /**
     * Replaces the boolean includeProtocolBindingInRequest with the protocolBindingOfResponse
     * enum: true gives SAME_AS_REQUEST, and false or missing gives NONE.
     */
    private static void migrateV7toV8(final ObjectNode configurationDataNode) throws ConfigurationMigrationException {
        updateVersion(configurationDataNode, 7, 8);
        for (final ObjectNode idpObjectNode : getIdPs(configurationDataNode)) {
            final SAMLWrapper.ProtocolBindingOfResponse protocolBindingOfResponse =

                getBoolean(idpObjectNode, "includeProtocolBindingInRequest") ?
                    SAMLWrapper.ProtocolBindingOfResponse.SAME_AS_REQUEST :
                    SAMLWrapper.ProtocolBindingOfResponse.NONE;
            idpObjectNode.put("protocolBindingOfResponse", protocolBindingOfResponse.name());
            idpObjectNode.remove("includeProtocolBindingInRequest");

            // Written unconditionally, so any existing autoReloadMetadata value is set to false.
            idpObjectNode.put("autoReloadMetadata", false);

            if (idpObjectNode.get(DENY_MESSAGES_SIGNED_WITH_EXPIRED_CERTIFICATES) == null) {
                idpObjectNode.put(DENY_MESSAGES_SIGNED_WITH_EXPIRED_CERTIFICATES, false);
            }
        }
    }

    /**
     * The IdPs of the SAML-only model have no protocolType and name the IdP by entityId; the
     * multi-protocol model reads them as SAML IdPs with that idpId. The login redirection was
     * called overrideLoginUrl there.
     */
    private static void migrateV10toV12(final ObjectNode configurationDataNode)
        throws ConfigurationMigrationException {
        // Jumps straight from 10 to the current version, so there is no separate step for 11.
        updateVersion(configurationDataNode, 10, ConfigurationData.CURRENT_VERSION);
        // The old overrideLoginUrl key is copied, not moved, and an existing redirectToSso wins.
        if (configurationDataNode.has("overrideLoginUrl") && !configurationDataNode.has("redirectToSso")) {
            configurationDataNode.set("redirectToSso", configurationDataNode.get("overrideLoginUrl"));
        }
        for (final ObjectNode idpObjectNode : getIdPs(configurationDataNode)) {
            // IdPs that already carry a protocolType are left untouched, including their idpId.
            if (!idpObjectNode.hasNonNull("protocolType")) {
                idpObjectNode.put("protocolType", ProtocolType.SAML.name());
                if (!idpObjectNode.hasNonNull("idpId") && idpObjectNode.hasNonNull("entityId")) {
                    idpObjectNode.set("idpId", idpObjectNode.get("entityId"));
                }
            }
        }
    }

    /**
     * A missing key gives false. Jackson's asBoolean also turns the text "true" into true.
     */
    private static boolean getBoolean(final JsonNode parent, final String key) {
        return parent.get(key) != null && parent.get(key).asBoolean();
    }

    /**
     * Returns the IdP objects still attached to the tree, so edits made by the callers land in the
     * configuration itself. A missing idpConfigurations key yields an empty list, so a step then
     * only bumps the version.
     */
    private static List<ObjectNode> getIdPs(final JsonNode configurationDataNode)
        throws ConfigurationMigrationException {
        final JsonNode idpNodeParent = configurationDataNode.get("idpConfigurations");
        if (idpNodeParent == null) {
            return Collections.emptyList();
        }
        if (!(idpNodeParent instanceof ArrayNode)) {
            throw new ConfigurationMigrationException("idpConfigurations is no ArrayNode");
        }

        final List<ObjectNode> ret = new ArrayList<>();
        for (int i = 0; i < idpNodeParent.size(); i++) {
            final JsonNode idpJsonNode = idpNodeParent.get(i);
            if (!(idpJsonNode instanceof ObjectNode)) {
                // The index in the message points to the offending array element, for example
                // "idpconfiguration 2 is no ObjectNode".
                throw new ConfigurationMigrationException("idpconfiguration " + i + " is no ObjectNode");
            }

            ret.add((ObjectNode) idpJsonNode);
        }

        return ret;
    }

    public static ObjectNode asObjectNode(final JsonNode jsonNode) throws ConfigurationMigrationException {
        if (jsonNode == null) {
            throw new ConfigurationMigrationException("JsonNode must not be null");
        }
        if (!(jsonNode instanceof ObjectNode)) {
            throw new ConfigurationMigrationException(
                "JsonNode must be an ObjectNode but is a " + jsonNode.getClass().getName());
        }
        return (ObjectNode) jsonNode;
    }

    /**
     * A missing key gives 0, which migrate rejects. asInt also parses numeric text, so "8" reads
     * as 8, and non-numeric text reads as 0.
     */
    public static int readVersion(final JsonNode configNode) {
        final JsonNode versionNode = configNode.get(KEY_VERSION);
        if (versionNode == null) {
            return 0;
        }
        return versionNode.asInt();
    }

    public static void updateVersion(final ObjectNode configurationDataNode, final int expectedVersion,
        final int newVersion) throws ConfigurationMigrationException {
        final int actualVersion = readVersion(configurationDataNode);
        // Stops a step from running on a configuration at another version, so the chains in
        // migrate cannot skip or repeat a step.
        if (actualVersion != expectedVersion) {
            throw new ConfigurationMigrationException(
                "Version " + expectedVersion + " was expected, but actual version was " + actualVersion);
        }

        configurationDataNode.remove(KEY_VERSION);
        configurationDataNode.put(KEY_VERSION, newVersion);
    }

    /**
     * Checks fixed substrings of the entity ID in the order shown; the first match wins. A null or
     * blank entity ID, or one with no match, gives OTHER.
     */
    public static IdPType guessIdpType(final String entityId) {
        if (entityId == null || entityId.trim().isEmpty()) {
            return IdPType.OTHER;
        } else if (entityId.contains("okta.com")) {
            return IdPType.OKTA;
        } else if (entityId.contains("accounts.google.com")) {
            return IdPType.GSUITE;
        } else if (entityId.contains("/adfs/services/trust")) {
            return IdPType.ADFS;
        } else if (entityId.contains("sts.windows.net")) {
            return IdPType.AZURE;
        } else if (entityId.contains("onelogin.com")) {
            return IdPType.ONELOGIN;
        } else {
            return IdPType.OTHER;
        }
    }
}
