/*
 * Supplies a frontend definition fragment loaded from the file named at construction, answering
 * only for the identifier "connectorSpecific".
 */
package de.priritor.usersync.frontend;

import de.priritor.reconfigure.frontenddefinition.DynamicFragmentProvider;
import de.priritor.reconfigure.frontenddefinition.FrontendDefinitionLoader;
import de.priritor.reconfigure.frontenddefinition.StringLoader;

import java.util.Objects;

import javax.annotation.Nullable;

public class FileBasedDynamicFrontendProvider implements DynamicFragmentProvider {

    private final String filename;

    public FileBasedDynamicFrontendProvider(String filename) {
        this.filename = filename;
    }

    @Nullable
    @Override
    public String provideFragment(String identifier) {
        // Objects.equals lets a null identifier fall through to the null result instead of
        // throwing.
        if (Objects.equals(identifier, "connectorSpecific")) {
            //load the connector specific frontend definition from the configured file
            return FrontendDefinitionLoader.loadFrontendDefinition(filename, StringLoader.create(), null);
        }
        // Any other identifier gets null, as the @Nullable contract allows.
        return null;
    }
}
