/*
 * Supplies the connector-specific frontend fragment by loading a frontend definition from the file
 * named at construction; any other fragment identifier yields null.
 */
package de.priritor.usersync.frontend;

import de.priritor.reconfigure.frontenddefinition.DynamicFragmentProvider;
import de.priritor.reconfigure.frontenddefinition.FrontendDefinitionLoader;
import de.priritor.reconfigure.frontenddefinition.StringLoader;

import jakarta.annotation.Nullable;

import java.util.Objects;

public class FileBasedDynamicFrontendProvider implements DynamicFragmentProvider {

    private final String filename;

    public FileBasedDynamicFrontendProvider(String filename) {
        this.filename = filename;
    }

    @Nullable
    @Override
    public String provideFragment(String identifier) {
        // Objects.equals tolerates a null identifier, which falls to the null branch; the file is
        // loaded anew on each matching call, with nothing cached.
        if (Objects.equals(identifier, "connectorSpecific"))
        {
            return FrontendDefinitionLoader.loadFrontendDefinition(this.filename, StringLoader.create(), null);
        }
        else
        {
            return null;
        }
    }
}
