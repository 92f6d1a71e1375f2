/*
 * Supplies the Confluence attribute mapping option groups, loaded through the base class's load
 * under the key confluenceAttributeMappingOptions.
 */
package de.priritor.retransform.frontend;

import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;

import java.util.List;

@ConfluenceComponent
public class ConfluenceAttributeMappingOptionProvider extends AbstractAttributeMappingOptionProvider {

  @Override
  public List<AttributeMappingOptionGroup> getSpecificOptions() {
    return AbstractAttributeMappingOptionProvider.load("confluenceAttributeMappingOptions");
  }

}
