/*
 * Builds the Confluence-specific attribute-mapping options. It loads the Confluence JSON option
 * groups and appends a "Communardo" group when the user-profile adapter reports any attributes.
 * The base class puts these groups after the general options.
 */
package de.priritor.retransform.frontend;

import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;

import de.priritor.atlasuser.impl.user.communardo.CommunardoUserProfileAdapter;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

/** Loads target options overriding {@link de.priritor.retransform.frontend.AbstractAttributeMappingOptionProvider}
 * Target options are defined in "confluenceAttributeMappingOptions.json" */
@ConfluenceComponent
public class ConfluenceAttributeMappingOptionProvider extends AbstractAttributeMappingOptionProvider{
    private final CommunardoUserProfileAdapter communardoUserProfileAdapter;

    @Autowired
    public ConfluenceAttributeMappingOptionProvider(CommunardoUserProfileAdapter communardoUserProfileAdapter) {
        this.communardoUserProfileAdapter = communardoUserProfileAdapter;
    }

    @Override
    public List<AttributeMappingOptionGroup> getSpecificOptions() {
        // Confluence specific
        List<AttributeMappingOptionGroup> optionGroups = load("confluenceAttributeMappingOptions");

        // Add options for the Communardo user profile attributes, if there are any
        final List<AttributeMappingOptionGroup.AttributeMappingOption> communardoOptions = AttributeMappingUtils
                .createCommunardoAttributeOptions(communardoUserProfileAdapter);
        // An empty Communardo group is never added, so the frontend shows no empty heading when
        // the adapter has no attributes.
        if (!communardoOptions.isEmpty()){
            // Appends to the list returned by load, which must be mutable. The Communardo group
            // therefore always ends up last among the Confluence groups.
            optionGroups.add(new AttributeMappingOptionGroup("Communardo", communardoOptions));
        }

        return optionGroups;
    }
}
