package de.priritor.reconfigure.frontenddefinition;

import javax.annotation.Nullable;

/**
 * Interface to implement a component that can access the contents of dynamic fragments. Each fragment is defined
 * by the plugin exclusively, so it is up to the plugin to determine which fragments exist. Only the identifier must
 * be unique and known to the frontend.
 */
public interface DynamicFragmentProvider {

    /**
     * Gets the fragment contents for the given {@code identifier}.
     * @param identifier the identifier, free to be chosen as long as it is unique and known to the frontend. It can
     *                   be used by a simple switch to derive the contents
     * @return the contents of the fragment
     */
    @Nullable
    String provideFragment(final String identifier);

    /**
     * An instance of {@link NullDynamicFragmentProvider} always returns null and is therefore able to replace
     * any dynamic provider. This class is also the default, therefore every ConfigurationService that ships
     * dynamic fragments should override
     * {@link de.priritor.reconfigure.api.ConfigurationService#getDynamicFragmentProvider()} to return an instance
     * which is able to provide the fragment data.
     */
    class NullDynamicFragmentProvider implements DynamicFragmentProvider {

        /**
         * {@inheritDoc}
         * @return always null
         */
        @Override
        public String provideFragment(final String identifier) {
            // A null return makes the loader insert a "Failed to load dynamic fragment" message in
            // place of the include.
            return null;
        }
    }
}
