package de.priritor.reconfigure.api;

import com.atlassian.sal.api.user.UserProfile;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.priritor.commons.validate.api.Validatable;
import de.priritor.commons.validate.api.ValidationResult;
import de.priritor.reconfigure.PrivilegeChecker;
import de.priritor.reconfigure.Utils;
import de.priritor.reconfigure.frontenddefinition.DynamicFragmentProvider;
import de.priritor.reconfigure.frontenddefinition.FrontendDefinitionLoader;
import de.priritor.reconfigure.frontenddefinition.StringLoader;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.LoggerFactory;

/**
 * A service which can be used to get and update the configuration of a plugin.
 * @param <C> the class of the configuration
 */
public interface ConfigurationService<C extends Configuration> {

    /**
     * This analytics consent level must be used by {@link #getAnalyticsConsentLevel()} if the user did not give any
     * consent for analytics, either to deliberately opt-out or because the user did not opt-in.
     */
    int ANALYTICS_CONSENT_LEVEL_OPT_OUT = -1;
    /**
     * This analytics consent level must be used by {@link #getAnalyticsConsentLevel()} if the user did not specify
     * that he either wants to opt-in or opt-out and has therefore chosen to use the system default.
     */
    int ANALYTICS_CONSENT_LEVEL_USE_SYSTEM = 0;
    /**
     * This analytics consent level must be used by {@link #getAnalyticsConsentLevel()} if the user has explicitly
     * opted in to send analytics data.
     */
    int ANALYTICS_CONSENT_LEVEL_OPT_IN = 1;

    /**
     * @return the plugin family
     */
    String getPluginFamily();

    /**
     * This method is called from each endpoint as first thing, it returns an instance of a predicate which is
     * used to determine whether the user has sufficient privileges to access the covered functionality.
     * You can use the provided {@link PrivilegeChecker.PrivilegeFactory} to check for several specific predefined
     * privileges, or you can do a check for any arbitrary user property.
     *
     * @param privilegeFactory supplies elementary privileges which can be used to create a required privilege for
     *                         this instance of the service
     * @param accessMode accessMode indicates whether it is necessary to check for read privileges
     *                   ({@link PrivilegeChecker.AccessMode#READ}) or for modify privileges
     *                   ({@link PrivilegeChecker.AccessMode#MODIFY})
     * @return a predicate which determines whether access is granted or not, it must not return null
     */
    Predicate<UserProfile> getRequiredPrivilege(final PrivilegeChecker.PrivilegeFactory privilegeFactory,
                                                final PrivilegeChecker.AccessMode accessMode,
                                                final String uiPath);

    /**
     * Determines whether the WebSudo restriction is required for the current access mode.
     * By default WebSudo is not required, i.e. the method simply returns false.
     * @param accessMode the acess mode, either read or modify access
     * @param request the current http request
     * @param userProfile the user profile of the user trying to perform the action
     * @param uiPath the current uiPath
     * @return false if there is no webSudo restriction, true if there is
     */
    default boolean isWebSudoRequired(final PrivilegeChecker.AccessMode accessMode, final HttpServletRequest request,
                                      final UserProfile userProfile, final String uiPath) {
        // Returning false means requireWebSudo is called with false, so no WebSudo step is
        // enforced for any access mode unless an implementation overrides this.
        return false;
    }

    /**
     * Invoked to load frontend dto, which contains the full information about the plugin, including frontend
     * definition, documentation and other information.
     * @param request request
     * @param userProfile user profile
     * @param uiPath the current uiPath
     * @return the frontend dto
     */
    FrontendDTO<C> getFrontendDTO(final HttpServletRequest request, final UserProfile userProfile,
                                  final String uiPath) throws ConfigurationLoadFailedException;

    /**
     * Applies all validation specified in the configuration class and any additional validation. The returned
     * object encapsulates the result.
     * @param configuration the configuration to validate
     * @return the result object, never null
     */
    ValidationResult validate(final C configuration, final String uiPath);

    /**
     * Starts a validation of a partial json fragment which is bound to the state within the frontend definition.
     * The fragment is deserialized into the class returned by
     * {@link #getFrontendStateValidatableClass(String, String)} and validated.
     * @param jsonString the json string, given as string from the frontend
     * @param uiPath the current uiPath of the calling frontend
     * @param frontendStatePath the jsonpointer-style path inside the frontend state, e.g. {@code /managementGroup},
     *                          which is pointing to the location of the value.
     * @return a validation result
     */
    @Nullable
    default ValidationResult validateFrontendStateFragment(final String jsonString, final String uiPath,
                                                   final String frontendStatePath) throws IOException {
        // Without an override, this call throws UnsupportedOperationException, so the default
        // validation path only works for services that map the frontend state path to a class.
        final Class<? extends Validatable> clazz = getFrontendStateValidatableClass(uiPath, frontendStatePath);
        // The fragment is bound with the shared Jackson mapper, so the JSON must fit the fields of
        // the returned class; malformed JSON surfaces as an IOException to the caller.
        final Validatable validatable = DefaultValidatableDeserializer.deserialize(jsonString, clazz);
        // Validation is delegated entirely to the deserialized object; no service-level checks are
        // added here.
        return validatable.validate();
    }

    /**
     * Updates the configuration
     * @param configuration the new configuration
     * @param validationResult the validation result of the configuration
     * @return the updated configuration
     * @throws ConfigurationSaveFailedException if something goes wrong while saving the configuration
     */
    C update(C configuration, final ValidationResult validationResult, final String uiPath,
             final UserProfile userProfile)
            throws ConfigurationSaveFailedException;

    /**
     * Returns the configuration.
     * @param request request
     * @param userProfile user profile
     * @param uiPath the current uiPath
     * @return the configuration
     */
    C getConfiguration(final HttpServletRequest request, final UserProfile userProfile, final String uiPath)
            throws ConfigurationLoadFailedException;

    /**
     * Returns the consent level for the current user. Use the constants defined in this interface, e.g.
     * {@link #ANALYTICS_CONSENT_LEVEL_OPT_IN} to signal an explicit opt-in, or
     * {@link #ANALYTICS_CONSENT_LEVEL_OPT_OUT} to signal that the user deliberately opted out from giving statistics.
     * No effort should be done to retrieve analytical data if this method returns a negative number.
     * By default, the analytics consent level is -1.
     * @return the analytics consent level for the current UserProfile
     */
    default int getAnalyticsConsentLevel() throws ConfigurationLoadFailedException {
        // The default is opt-out, a negative level, so callers that skip analytics on negative
        // values collect nothing unless an implementation overrides this.
        return ANALYTICS_CONSENT_LEVEL_OPT_OUT;
    }

    /**
     * Gets the per-user analytics data based on the specified analytics consent level.
     * @param effectiveConsentLevel the effective consent level
     * @return the analytics data, containing a map of all data; null by default
     */
    default Map<String, Object> getAnalyticsData(final int effectiveConsentLevel) throws ConfigurationLoadFailedException {
        // A null return is the default, so callers must treat null as "no analytics data" rather
        // than an empty map.
        return null;
    }

    /**
     * Gets enhanced support information for the whole system from an application point of view.
     * The data structure returned by this function is not type safe, but should be built such that it can be stored
     * to a JSON string directly.
     * @param request the current request
     * @param userProfile the current user profile
     * @param uiPath the current ui path
     * @param supportInformation a mutable map with content. Treat the data that was added previously with great
     *                           care and do not delete anything!
     * @param trackerIds the tracker IDs configured in this instance
     * @return the map, filled with all product-specific data; null by default
     */
    default Map<String, Object> getSupportInformation(
            final HttpServletRequest request, final UserProfile userProfile, final String uiPath,
            final Map<String, Object> supportInformation,
            final List<String> trackerIds) throws ConfigurationLoadFailedException {
        // Returning null leaves the caller's map untouched; implementations that add data should
        // return the same map with their entries added, not a new one.
        return null;
    }

    /**
     * Gets the configuration class defined in the type parameter.
     * @return the configuration class for this implementation of {@link ConfigurationService}
     */
    @SuppressWarnings("unchecked")
    default Class<? extends C> getConfigurationClass(final String uiPath) {
        // Only interfaces declared directly on the concrete class are inspected, and only the
        // parameterized ones are considered. A class that inherits ConfigurationService from a
        // superclass fails with IllegalStateException.
        final Type type = Stream.of(this.getClass().getGenericInterfaces())
                .filter(ParameterizedType.class::isInstance)
                .map(ParameterizedType.class::cast)
                .filter(parameterizedType -> ConfigurationService.class == parameterizedType.getRawType())
                .map(parameterizedInterfaceType -> parameterizedInterfaceType.getActualTypeArguments()[0])
                .findFirst()
                .orElseThrow(IllegalStateException::new);
        // The type argument is cast straight to Class, so it must be a concrete class such as
        // MyConfig, not a nested generic type or a type variable.
        return (Class<C>) type;
    }

    /**
     * Gets the {@link Validatable} subclass for the given {@code uiPath} and {@code frontendStatePath}.
     * If this method is not overridden, an {@link java.lang.UnsupportedOperationException} is thrown.
     * @param uiPath the uiPath
     * @param frontendStatePath the path within the frontend state for which a validatable should exist
     * @return the Validatable class
     */
    default Class<? extends Validatable> getFrontendStateValidatableClass(final String uiPath, final String frontendStatePath) {
        // Throwing here is the default contract: services that support fragment validation must
        // override this for every frontendStatePath they accept.
        throw new UnsupportedOperationException("getFrontendStateValidatableClass not implemented");
    }

    /**
     * Gets the frontend-definition string, loaded from {@code frontend-definition-<uiPath>.json} with all includes
     * resolved.
     * @param uiPath the uiPath
     * @return the frontend definition, or an empty {@code Optional} if loading failed
     */
    default Optional<String> getFrontendDefinition(final String uiPath) {
        // file name derived from the uiPath by convention
        final String identifier = "frontend-definition-" + uiPath + ".json";
        // A fresh loader is created per call, so a change to the frontendDefinitionPath property
        // is picked up on the next load.
        final StringLoader stringLoader = StringLoader.create();
        try {
            // Includes are resolved against this service's dynamic fragment provider, which by
            // default yields no fragments.
            final String definition = FrontendDefinitionLoader.loadFrontendDefinition(identifier, stringLoader, getDynamicFragmentProvider());
            return Optional.of(definition);
        } catch (final Exception e) {
            // Any failure, including runtime exceptions from the loader, is logged and turned into
            // an empty Optional, so callers never see the exception itself.
            LoggerFactory.getLogger(ConfigurationService.class).error("Failed to load frontend-definition from {}",
                    identifier, e);
            return Optional.empty();
        }
    }

    /**
     * Gets the frontend-definition fragment.
     * @param identifier the identifier
     * @return an optional with the fragment, never null
     */
    default Optional<String> getFrontendDefinitionFragment(final String uiPath, final String identifier) {
        // The default supplies no fragments, so callers must handle an empty result for every
        // identifier.
        return Optional.empty();
    }

    /**
     * Gets the provider for dynamic fragments. By default a provider that supplies no fragments is returned.
     * @return the dynamic fragment provider
     */
    default DynamicFragmentProvider getDynamicFragmentProvider() {
        // A new provider is created on each call; it returns null for every identifier, so dynamic
        // includes become error message fragments.
        return new DynamicFragmentProvider.NullDynamicFragmentProvider();
    }

    /**
     * Gets a map of page-specific, mutable metatags for a given user
     * @param userProfile the user's profile
     * @param uiPath the current uiPath
     * @param metaTags the metatags to modify. May initially be empty or be filled by global metatags further up-stack.
     */
    default void modifyMetaTags(final UserProfile userProfile, final String uiPath, final Map<String, String> metaTags) {
    }

    /**
     * DefaultValidatableDeserializer can be used to deserialize any {@link Validatable} subclass that only consists
     * of JSON-serializable content, which is handled by the Jackson library.
     */
    class DefaultValidatableDeserializer {

        private DefaultValidatableDeserializer() {
        }

        /**
         * A single mapper is shared by all calls, which relies on it not being reconfigured after
         * creation.
         */
        private static final ObjectMapper objectMapper = Utils.getObjectMapper();

        /**
         * Being private, this is reachable only from the enclosing interface's default method.
         */
        private static Validatable deserialize(final String json, final Class<? extends Validatable> validatable)
                throws IOException {
            return objectMapper.readValue(json, validatable);
        }
    }
}
