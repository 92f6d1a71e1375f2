/*
 * Loads attribute mapping templates from JSON resources into a map keyed by each file's stripped
 * name, then fills gaps from defaults.json. The constructor must run loadTargetTypes before
 * applyDefaults, because defaults are merged only into entries that are already loaded.
 * getAttributeMappingTemplates returns the cached map. When ResourceLoader reports loading from
 * the filesystem, it rebuilds that map from scratch on every call instead.
 */
package com.priritor.atlasplugins.samlsso.configuration.frontend;

import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.priritor.atlasplugins.samlsso.ResourceLoader;
import com.priritor.atlasplugins.samlsso.SAMLSSORuntimeException;

import de.priritor.retransform.frontend.AttributeMappingTemplate;
import de.priritor.retransform.frontend.AttributeMappingTemplateMap;
import de.priritor.retransform.frontend.AttributeMappingTemplateProvider;
import de.priritor.retransform.frontend.TargetTypeMap;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
@ExportAsService
public class AttributeMappingTemplateProviderImpl implements AttributeMappingTemplateProvider {

	/**
	 * Not final because a filesystem reload replaces it with a new map.
	 */
	private AttributeMappingTemplateMap templates = new AttributeMappingTemplateMap();
	private static final String TEMPLATE_PATH = "data/attributeMappingTemplates";
	private static final Logger logger = LoggerFactory.getLogger(AttributeMappingTemplateProviderImpl.class);

	public AttributeMappingTemplateProviderImpl() {
		loadTargetTypes();
		applyDefaults();
	}

	private void loadTargetTypes() {
		// Keeps only names ending in .json and excludes the one whose stripped name is "defaults",
		// so defaults never becomes a key of its own.
		List<String> filenames = ResourceLoader.listFiles(TEMPLATE_PATH).stream()
				.filter(name -> name.matches(".*\\.json$"))
				.filter(name -> !ResourceLoader.stripPathAndExtension(name).equals("defaults"))
				.collect(Collectors.toList());

		for (String filename : filenames) {
			loadTargetTypeMap(filename);
		}
	}

	private void applyDefaults() {
		try {
			String json = ResourceLoader.load(TEMPLATE_PATH + "/defaults.json");
			TargetTypeMap defaultTargetTypes = new ObjectMapper().readValue(json, TargetTypeMap.class);
			// The merge works on two levels. A missing target type gets the whole default map. An
			// existing type gains only the target names it lacks, and names it already has keep
			// their own template lists untouched. Example: an IdP with type T holding name a, and
			// defaults with T holding a and b, ends with its own a plus the default b.
			for (TargetTypeMap idpTargetTypes : templates.values()) {
				for (Map.Entry<String, AttributeMappingTemplateMap.TargetNameMap> defaultTargetTypeEntry : defaultTargetTypes.entrySet()) {
					String defaultTargetTypeKey = defaultTargetTypeEntry.getKey();
					AttributeMappingTemplateMap.TargetNameMap defaultTargetNameMap = defaultTargetTypeEntry.getValue();
					// The default map object itself is inserted, so every IdP that lacks this type
					// shares one instance.
					if (!idpTargetTypes.containsKey(defaultTargetTypeKey)) {
						// if there is nothing in IdP than copy defaults
						idpTargetTypes.put(defaultTargetTypeKey, defaultTargetNameMap);
					} else {
						//if there is already something, then check each targetName separately
						AttributeMappingTemplateMap.TargetNameMap currentIdPTargetNameMap = idpTargetTypes.get(defaultTargetTypeKey);
						for (Map.Entry<String, List<AttributeMappingTemplate>> defaultMappingTemplateEntry : defaultTargetNameMap.entrySet()) {
							String defaultTargetNameKey = defaultMappingTemplateEntry.getKey();
							List<AttributeMappingTemplate> templateList = defaultMappingTemplateEntry.getValue();
							if (!currentIdPTargetNameMap.containsKey(defaultTargetNameKey)) {
								currentIdPTargetNameMap.put(defaultTargetNameKey, templateList);
							}
						}
					}
				}
			}
		} catch (IOException e) {
			// Read or parse failures become an unchecked exception. When thrown from the
			// constructor, this fails creation of the component.
			throw new SAMLSSORuntimeException("Loading AttributeMappingTemplatesFailed", e);
		}

	}

	private void loadTargetTypeMap(String filename) {
		try {
			String json = ResourceLoader.load(filename);
			TargetTypeMap targetTypeMap = new ObjectMapper().readValue(json, TargetTypeMap.class);
			templates.put(ResourceLoader.stripPathAndExtension(filename), targetTypeMap);
		} catch (IOException e) {
			// One unreadable or malformed file aborts the whole load, not just that entry.
			throw new SAMLSSORuntimeException("Loading AttributeMappingTemplates from file " + filename + " failed", e);
		}
	}

	@Override
	public AttributeMappingTemplateMap getAttributeMappingTemplates() {
		if (ResourceLoader.isLoadFromFilesystem()) {
			logger.warn("Reloading templates, this should not happen on a production-system");
			// A fresh map is needed because applyDefaults only adds entries. Reusing the old map
			// would keep entries from files that no longer exist.
			templates = new AttributeMappingTemplateMap();
			loadTargetTypes();
			applyDefaults();
		}
		return templates;
	}
}
