/*
 * Converts a JSON attribute-mapping format, whose entries use applicationField,
 * connectorFieldExpression and transformations keys, into AttributeTransformationConfig objects.
 * When the class loads, it creates a default configuration for each listed connector type that can
 * be instantiated. From those defaults it gathers every target name marked read-only or required.
 * migrateAttributeTransformers walks a JSON array and builds each entry with
 * migrateSingleTransformer, which sets the read-only and required flags from those shared lists.
 * It then rewrites Crowd targets with a Jira property or Confluence user-detail prefix into
 * profile targets.
 */
package de.priritor.usersync.util;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;

import de.priritor.commons.util.boundedregex.RegexAndReplacement;
import de.priritor.retransform.config.AttributeTransformationConfig;
import de.priritor.retransform.config.Source;
import de.priritor.retransform.config.Target;
import de.priritor.retransform.config.Transformations;
import de.priritor.usersync.spi.ConnectorConfiguration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

public class AttributeTransformationMigrator
{
    /**
     * Everything here is static, so no instances are needed.
     */
    private AttributeTransformationMigrator()
    {
    }

    /**
     * One default instance per connector type, used only to read their default transformation
     * configs when the class loads. Named, not referenced, so that the core builds without the
     * connectors over HTTP; a type that is not there is left out.
     */
    private static final List<ConnectorConfiguration> allConfigs = new ArrayList<>(
            Arrays.asList(create("de.priritor.usersync.builtin.okta.OktaConnectorConfigurationImpl"),
                    create("de.priritor.usersync.builtin.azure.AzureConnectorConfigurationImpl"),
                    create("de.priritor.usersync.builtin.gsuite.GSuiteConnectorConfigurationImpl"),
                    create("de.priritor.usersync.builtin.keycloak.KeycloakConnectorConfigurationImpl"),
                    create("de.priritor.usersync.builtin.onelogin.OneLoginConnectorConfigurationImpl"),
                    create("de.priritor.usersync.builtin.testconnector.TestConnectorConfigurationImpl")));

    static {
        // This must run before allReadOnly and allRequired are built. Static initializers run in
        // textual order, and calling the method reference on a null element would throw while the
        // class loads.
        allConfigs.removeIf(Objects::isNull);
    }

    /**
     * Any reflective failure returns null instead of throwing. Examples are a missing class, a
     * missing no-argument constructor or a constructor that throws.
     */
    private static ConnectorConfiguration create(String className)
    {
        try
        {
            return (ConnectorConfiguration) Class.forName(className).getDeclaredConstructor().newInstance();
        }
        catch (ReflectiveOperationException e)
        {
            return null;
        }
    }

    /**
     * Flattens the target names of all read-only defaults across every loaded connector into one
     * list. Duplicates are kept, which is harmless because the list is only used for contains
     * checks.
     */
    private static final List<String> allReadOnly = allConfigs.stream().map(ConnectorConfiguration::createDefaultAttributeTransformationConfigs)
            .map(cfg -> cfg.stream().filter(AttributeTransformationConfig::isReadOnly)).flatMap(ff -> ff.map(config -> config.getTarget().getName())).collect(Collectors.toList());

    private static final List<String> allRequired = allConfigs.stream().map(ConnectorConfiguration::createDefaultAttributeTransformationConfigs)
            .map(cfg -> cfg.stream().filter(AttributeTransformationConfig::isRequired)).flatMap(ff -> ff.map(config -> config.getTarget().getName())).collect(Collectors.toList());

    /**
     * A null, missing or non-array node yields an empty list. Array order is preserved, and each
     * element gets both migration steps in turn.
     */
    public static List<AttributeTransformationConfig> migrateAttributeTransformers(JsonNode attributeTransformersNode)
    {
        List<AttributeTransformationConfig> cfgList = new ArrayList<>();
        if (attributeTransformersNode instanceof ArrayNode)
        {
            for (JsonNode current : attributeTransformersNode)
            {
                AttributeTransformationConfig tmp = migrateSingleTransformer(current);
                cfgList.add(migrateProfileOrPropertyMapping(tmp));
            }
        }
        return cfgList;
    }

    private static AttributeTransformationConfig migrateProfileOrPropertyMapping(final AttributeTransformationConfig config)
    {
        // Only Crowd targets are candidates for rewriting. System targets pass through unchanged.
        if (config.getTarget().getType() != Target.Type.CROWD)
        {
            // nothing to do here
            return config;
        }
        else if (config.getTarget().getName().startsWith("JIRA.PROP."))
        {
            // For example, "JIRA.PROP.department" becomes a profile target named "department".
            // replace removes every occurrence of the marker, not just the prefix. The new config
            // has readOnly and required set to false, even if the input had them set.
            return new AttributeTransformationConfig(config.getSource(), Target.createProfile(config.getTarget().getName().replace("JIRA.PROP.", "")), config.getTransformations(), false,
                    false);
        }
        else if (config.getTarget().getName().startsWith("CONFLUENCE.UD."))
        {
            return new AttributeTransformationConfig(config.getSource(), Target.createProfile(config.getTarget().getName().replace("CONFLUENCE.UD.", "")), config.getTransformations(), false,
                    false);
        }
        else
        {
            // Other Crowd user directory field -> nothing to do here
            return config;
        }
    }

    public static AttributeTransformationConfig migrateSingleTransformer(JsonNode attributeTransformerNode)
    {
        // The node must contain applicationField and connectorFieldExpression. Otherwise get
        // returns null and asText throws.
        String targetName = attributeTransformerNode.get("applicationField").asText();

        Target target;
        // Only these five names become SYSTEM targets. Every other name becomes a CROWD target and
        // may later be turned into a profile target.
        if (targetName.equals("ATTR_NAME") || targetName.equals("ATTR_EMAIL") || targetName.equals("ATTR_FULLNAME") || targetName.equals("JIRA.ATTR_ORGANIZATIONS")
                || targetName.equals("JIRA.ATTR_ORGANIZATIONS_CREATE"))
        {
            target = new Target(Target.Type.SYSTEM, targetName);
        }
        else
        {
            target = new Target(Target.Type.CROWD, targetName);
        }

        String connectorFieldExpression = attributeTransformerNode.get("connectorFieldExpression").asText();
        Source source;
        if (targetName.equals("JIRA.ATTR_ORGANIZATIONS_CREATE"))
        {
            // the old special case
            if (connectorFieldExpression.contains("true"))
            {
                source = Source.createGroovy("true");
            }
            else
            {
                source = Source.createGroovy("false");
            }
        }
        else if (connectorFieldExpression.contains("{"))
        {
            source = Source.createFieldCombiner(connectorFieldExpression);
        }
        else
        {
            source = Source.createSingle(connectorFieldExpression);
        }

        // The value stays null when the transformations key is absent or is not an array.
        Transformations transformations = null;
        JsonNode transformationsNode = attributeTransformerNode.get("transformations");
        if (transformationsNode instanceof ArrayNode)
        {
            // An empty array leaves this all-null Transformations in place, because enabled only
            // turns true inside the loop.
            transformations = new Transformations(false, null, null, null);
            List<RegexAndReplacement> regexAndReplacements = new ArrayList<>();
            boolean enabled = false;
            for (JsonNode currentTransformation : transformationsNode)
            {
                enabled = true;
                String regex = currentTransformation.get("regex").asText();
                String replacement = currentTransformation.get("replacement").asText();

                regexAndReplacements.add(new RegexAndReplacement(regex, replacement));
            }

            if (enabled)
            {
                // dropUnmatched is read from the transformer node, not from each transformation. A
                // missing key means false, which selects DropOption.NONE.
                boolean dropUnmatched = attributeTransformerNode.get("dropUnmatched") != null && attributeTransformerNode.get("dropUnmatched").asBoolean();

                Transformations.DropOption dropOption = dropUnmatched ? Transformations.DropOption.DROP_USER_IF_NOT_APPLIED : Transformations.DropOption.NONE;

                transformations = new Transformations(false, new Transformations.RegexAndReplacementWrapper(true, regexAndReplacements, dropOption), null, null);
            }
        }

        // The flags are looked up by the raw applicationField name, before any prefix rewriting. A
        // name that is read-only or required in any connector's defaults gets that flag here.
        return new AttributeTransformationConfig(source, target, transformations, allReadOnly.contains(targetName), allRequired.contains(targetName));
    }
}
