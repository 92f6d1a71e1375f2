/*
 * Source of the attribute-mapping templates keyed by identity provider or connector type.
 */
package de.priritor.retransform.frontend;

public interface AttributeMappingTemplateProvider {
    AttributeMappingTemplateMap getAttributeMappingTemplates();
}
