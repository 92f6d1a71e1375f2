package de.priritor.retransform.frontend;

import de.priritor.atlasuser.impl.user.communardo.CommunardoUserProfileAdapter;
import de.priritor.retransform.config.AttributeTransformationConfig;
import de.priritor.retransform.config.Source;
import de.priritor.retransform.config.Target;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AttributeMappingUtils {

    private static final Logger logger = LoggerFactory.getLogger(AttributeMappingUtils.class);

    private AttributeMappingUtils() {
        // Private Constructor will prevent the instantiation of this class directly
    }


    /**
     *
     * @param attributeTransformationConfigs the already existing attribute transformation configurations
     * @param idpOrConnectorType the key of the presets to compare against
     * @param allPresets all available presets
     * @return a map which contains "[TARGET_TYPE].[TARGET_NAME]" as key and the corresponding preset-id as value. If only a custom
     * mapping exists, the value will be <pre>"custom:[SOURCE_TYPE]"</pre>
     */
    public static Map<String, Object> getMatchingPresetsForAnalytics(@Nonnull List<AttributeTransformationConfig> attributeTransformationConfigs,
                                                                     @Nonnull String idpOrConnectorType,
                                                                     @Nonnull AttributeMappingTemplateMap allPresets) {
        final Map<String, Object> ret = new HashMap<>();
        // An unknown identity provider or connector type yields an empty result rather than an
        // error.
        final TargetTypeMap idpPresets = allPresets.get(idpOrConnectorType);
        if (idpPresets == null) {
            return ret;
        }
        for (AttributeTransformationConfig existingConfig : attributeTransformationConfigs) {
            final String type = existingConfig.getTarget().getType().toString();
            final String name = existingConfig.getTarget().getName();
            // These templates are looked up before the unmapped check, even though that check may
            // skip the result.
            final List<AttributeMappingTemplate> attributeMappingTemplates = extractAttributeMappingTemplatesFromTargetTypeMap(idpPresets, type, name);
            // unmapped targets are skipped
            if (existingConfig.getSource().getType().equals(Source.Type.UNMAPPED)) {
                continue;
            }
            // else try to find a preset by comparing the configs
            List<AttributeMappingTemplate> matchingPresets = attributeMappingTemplates.stream()
                                                                                      .filter(attributeMappingTemplate ->
                                                                                              attributeMappingTemplate.getValue().equals(existingConfig))
                                                                                      .collect(Collectors.toList());
            // if not then we know there is a custom mapping, add to result
            if (matchingPresets.isEmpty()) {
                // The key has the form TYPE.name, for example SYSTEM.email, and the custom value
                // has the form custom:SOURCE_TYPE.
                ret.put(existingConfig.getTarget().getType() + "." + existingConfig.getTarget().getName(),
                        "custom:" + existingConfig.getSource().getType());
            } else {
                if (matchingPresets.size() == 1) {
                    // A config for the same target type and name as an earlier config overwrites
                    // that earlier entry.
                    ret.put(existingConfig.getTarget().getType() + "." + existingConfig.getTarget().getName(),
                                   matchingPresets.get(0).getId());
                } else {
                    // if we have more than one preset, potentially the template list is wrong -> warn in log
                    if (logger.isWarnEnabled()) {
                        logger.warn("Found {} presets for {} instead of only one", matchingPresets.size(),
                                          idpOrConnectorType  + "." + existingConfig.getTarget().getType() + "." + existingConfig.getTarget().getName());
                    }
                    // When several presets match, the first one in template-list order is
                    // reported.
                    ret.put(existingConfig.getTarget().getType() + "." + existingConfig.getTarget().getName(),
                                   matchingPresets.get(0).getId());
                }
            }
        }
        return ret;
    }

    @Nonnull
    private static List<AttributeMappingTemplate> extractAttributeMappingTemplatesFromTargetTypeMap(@Nonnull TargetTypeMap idpPresets,
                                                                                                    @Nonnull  String type, @Nonnull String name) {
        // A missing type or name is treated as "no presets" so that the caller reports a custom
        // mapping.
        final AttributeMappingTemplateMap.TargetNameMap targetNameMap = idpPresets.get(type);
        // return empty list as we know there is no mapping then
        if (targetNameMap == null) {
            return Collections.emptyList();
        }
        final List<AttributeMappingTemplate> attributeMappingTemplates = targetNameMap.get(name);
        // return empty list as we know there is no mapping then
        if (attributeMappingTemplates == null) {
            return Collections.emptyList();
        }
        return attributeMappingTemplates;
    }

    @Nonnull
    public static List<AttributeMappingOptionGroup.AttributeMappingOption>
                createCommunardoAttributeOptions(@Nonnull CommunardoUserProfileAdapter communardoUserProfileAdapter) {
        // Each attribute id becomes the target name COMMUNARDO_UP.<id>, for example id 5 gives
        // COMMUNARDO_UP.5, and the attribute name is used as the label.
        final Map<Integer, String> communardoAttributes = communardoUserProfileAdapter.getAvailableAttributes();
        if (!communardoAttributes.isEmpty()) {
            final List<AttributeMappingOptionGroup.AttributeMappingOption> communardoOptions = new ArrayList<>();
            for (Map.Entry<Integer, String> entry : communardoAttributes.entrySet()) {
                communardoOptions.add(new AttributeMappingOptionGroup.AttributeMappingOption(entry.getValue(),
                                                                                             new Target(Target.Type.SYSTEM, "COMMUNARDO_UP." + entry.getKey())));
            }
            return communardoOptions;
        }
        // No attributes means an empty immutable list, so callers do not add an empty group.
        return Collections.emptyList();
    }
}
