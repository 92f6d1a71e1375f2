package de.priritor.retransform.frontend;

import de.priritor.atlasuser.impl.user.communardo.CommunardoUserProfileAdapter;
import de.priritor.retransform.config.AttributeTransformationConfig;
import de.priritor.retransform.config.Source;
import de.priritor.retransform.config.Target;

import jakarta.annotation.Nonnull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper methods for displaying attribute mapping configurations and their options.
 */
public class AttributeMappingUtils {
    
    private static final Logger logger = LoggerFactory.getLogger(AttributeMappingUtils.class);
    
    private AttributeMappingUtils() {
    }
    
    /**
     * Returns a map containing information about existing presets in the given {@link AttributeTransformationConfig List} of an IdP or connector.
     * The ids of the matching presets are saved as values in the map (or the appropriate placeholders), the keys are the target type and target name joined by a dot.
     * Values in the map can either be the appropriate placeholders for custom mapping options, or a valid preset id.
     * Unmapped configurations are skipped.
     *
     * @param attributeTransformationConfigs The current {@link AttributeTransformationConfig attributeTransformationConfigs} of the IdP or connector.
     * @param idpOrConnectorType             The connector or idp type, this is used as small identifier.
     * @param allPresets This parameter is the map of available attribute mapping presets.
     * @return A map of selected attributes. The keys of the map are the target types and names, the corresponding values are placeholders or preset ids.
     */
    public static Map<String, Object> getMatchingPresetsForAnalytics(@Nonnull final List<AttributeTransformationConfig> attributeTransformationConfigs, @Nonnull final String idpOrConnectorType, @Nonnull final AttributeMappingTemplateMap allPresets) {
        final Map<String, Object> ret = new HashMap<>();
        
        final TargetTypeMap idpPresets = allPresets.get(idpOrConnectorType);
        
        if (idpPresets == null) {
            return ret;
        }
        
        for (final AttributeTransformationConfig existingConfig : attributeTransformationConfigs) {
            
            // The type is turned into a string because preset maps are keyed by strings.
            final String type = existingConfig.getTarget().getType().toString();
            
            final String name = existingConfig.getTarget().getName();
            
            // Never null: a missing type or name yields an empty list, which later leads to a
            // "custom:" entry.
            final List<AttributeMappingTemplate> attributeMappingTemplates = extractAttributeMappingTemplatesFromTargetTypeMap(idpPresets, type, name);
            
            // Unmapped targets are left out of the result entirely, not even marked as custom.
            if (existingConfig.getSource().getType().equals(Source.Type.UNMAPPED)) {
                continue;
            }
            
            // A preset matches only when its whole value equals the stored config, so any
            // differing field makes the config custom.
            final List<AttributeMappingTemplate> matchingPresets = attributeMappingTemplates.stream().filter(attributeMappingTemplate -> attributeMappingTemplate.getValue().equals(existingConfig)).collect(Collectors.toList());
            
            if (matchingPresets.isEmpty()) {
                // Example: an ATTRIBUTE target named email mapped from a non-preset source of type
                // X gives key "ATTRIBUTE.email" with value "custom:X".
                ret.put(existingConfig.getTarget().getType() + "." + existingConfig.getTarget().getName(), "custom:" + existingConfig.getSource().getType());
            } else if (matchingPresets.size() == 1) {
                ret.put(existingConfig.getTarget().getType() + "." + existingConfig.getTarget().getName(), matchingPresets.get(0).getId());
            } else {
                // Guarded so the key string is only concatenated when warnings are logged.
                if (logger.isWarnEnabled()) {
                    logger.warn("Found {} presets for {} instead of only one", matchingPresets.size(), idpOrConnectorType + "." + existingConfig.getTarget().getType() + "." + existingConfig.getTarget().getName());
                }
                
                ret.put(existingConfig.getTarget().getType() + "." + existingConfig.getTarget().getName(), matchingPresets.get(0).getId());
                
            }
        }
        
        return ret;
    }
    
    /**
     * Helper method to retrieve a {@link List<AttributeMappingTemplate> list} of {@link AttributeMappingTemplate}s from an {@link TargetTypeMap}.
     *
     * @param idpPresets       The target type map containing the target names and attribute mapping templates.
     * @param type             The target type of the target for which the {@link AttributeMappingTemplate}s should be extracted.
     * @param name             The target name of the target for which the {@link AttributeMappingTemplate}s should be extracted.
     * @return A list of {@link AttributeMappingTemplate}s. If no presets were found, an empty list is returned.
     */
    @Nonnull
    private static List<AttributeMappingTemplate> extractAttributeMappingTemplatesFromTargetTypeMap(@Nonnull final TargetTypeMap idpPresets, @Nonnull final String type, @Nonnull final String name) {
        
        // Each level can be absent independently, so both lookups are checked before the list is
        // returned.
        final AttributeMappingTemplateMap.TargetNameMap targetNameMap = idpPresets.get(type);
        if (targetNameMap == null) {
            return Collections.emptyList();
        }
        
        final List<AttributeMappingTemplate> attributeMappingTemplates = targetNameMap.get(name);
        if (attributeMappingTemplates == null) {
            return Collections.emptyList();
        }
        
        // Returns the stored list itself, so callers changing it change the preset map.
        return attributeMappingTemplates;
    }
    
    /**
     * Returns a list of communardo {@link AttributeMappingOptionGroup.AttributeMappingOption}s to be displayed in the select box in the edit mode.
     *
     * @param communardoUserProfileAdapter The {@link CommunardoUserProfileAdapter} used to retrieve all available attributes.
     * @return If the available Attributes of the {@link CommunardoUserProfileAdapter} are not empty, a list of communardo {@link AttributeMappingOptionGroup.AttributeMappingOption}s is returned, otherwise an empty list is returned.
     */
    @Nonnull
    public static List<AttributeMappingOptionGroup.AttributeMappingOption> createCommunardoAttributeOptions(@Nonnull final CommunardoUserProfileAdapter communardoUserProfileAdapter) {
        // Keys are numeric attribute ids and values are display labels.
        final Map<Integer, String> communardoAttributes = communardoUserProfileAdapter.getAvailableAttributes();
        
        if (!communardoAttributes.isEmpty()) {
            final List<AttributeMappingOptionGroup.AttributeMappingOption> communardoOptions = new ArrayList<>();
            
            for (final Map.Entry<Integer, String> entry : communardoAttributes.entrySet()) {
                // Example: an entry 7 -> "Department" becomes an option labelled "Department" with
                // a SYSTEM target named "COMMUNARDO_UP.7". The id, not the label, identifies the
                // attribute.
                communardoOptions.add(new AttributeMappingOptionGroup.AttributeMappingOption(entry.getValue(), new Target(Target.Type.SYSTEM, "COMMUNARDO_UP." + entry.getKey())));
            }
            
            return communardoOptions;
        }
        
        // Returned list is immutable, unlike the non-empty case.
        return Collections.emptyList();
        
    }
    
}
