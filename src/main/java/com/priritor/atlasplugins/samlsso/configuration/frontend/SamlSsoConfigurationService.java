/*
 * Serves the SAML SSO plugin's configuration to an administration frontend through the reconfigure
 * ConfigurationService contract. Reading, validating and saving all go through the running
 * configuration held by SamlSsoService. update hands submitted data to that running configuration
 * and returns what it then holds. getFrontendDTO builds the full page payload: the current data
 * with its validation result, backend facts such as read-only mode, authenticator flags and
 * eligible directories, selection lists, default values and an initial frontend state tree.
 * getSupportInformation gathers diagnostic data: requested trackers, connector information, the
 * configuration with SAML defaults cleared and then sanitized, the authenticator class and
 * directory details.
 */
package com.priritor.atlasplugins.samlsso.configuration.frontend;

import com.atlassian.sal.api.user.UserProfile;
import com.priritor.atlasplugins.samlsso.ReadOnlyModeDetector;
import com.priritor.atlasplugins.samlsso.ResourceLoader;
import com.priritor.atlasplugins.samlsso.SamlSsoService;
import com.priritor.atlasplugins.samlsso.configuration.ConfigurationData;
import com.priritor.atlasplugins.samlsso.configuration.ConfigurationDataSanitizer;
import com.priritor.atlasplugins.samlsso.configuration.ConfigurationDefaultSetter;
import com.priritor.atlasplugins.samlsso.configuration.IdPType;
import com.priritor.atlasplugins.samlsso.configuration.validation.ConfigurationDataValidator;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTracker;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTrackerRepository;
import com.priritor.atlasplugins.samlsso.userauth.AuthenticatorDetector;
import com.priritor.samlwrapper.api.SAMLWrapper;
import com.priritor.samlwrapper.api.SAMLWrapperIdpConfiguration;

import de.priritor.atlasuser.api.directory.DirectoryAdapter;
import de.priritor.atlasuser.impl.CrowdApiDirectoryAdapter;
import de.priritor.commons.license.LicenseChecker;
import de.priritor.commons.license.PluginProperties;
import de.priritor.commons.validate.api.ValidationResult;
import de.priritor.reconfigure.LabelValue;
import de.priritor.reconfigure.OptionGroup;
import de.priritor.reconfigure.PrivilegeChecker;
import de.priritor.reconfigure.api.ConfigurationLoadFailedException;
import de.priritor.reconfigure.api.ConfigurationSaveFailedException;
import de.priritor.reconfigure.api.ConfigurationService;
import de.priritor.reconfigure.api.FrontendDTO;
import de.priritor.reconfigure.frontenddefinition.DynamicFragmentProvider;
import de.priritor.retransform.config.AttributeTransformationConfig;
import de.priritor.retransform.config.Target;
import de.priritor.retransform.frontend.AttributeMappingOptionProvider;
import de.priritor.retransform.frontend.AttributeMappingTemplateProvider;
import de.priritor.usersync.api.ConnectorSupportInformation;
import de.priritor.usersync.api.SupportInformationGenerator;
import de.priritor.usersync.api.UserSyncService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Provides the used ConfigurationDTO for requesting frontend configuration via reconfigure
 **/
@SuppressWarnings("WeakerAccess")
@Component
public class SamlSsoConfigurationService implements ConfigurationService<ConfigurationData> {
    /**
     * Used only to log a failure to load the wizard info resource while building the frontend DTO.
     */
    private static final Logger logger = LoggerFactory.getLogger(SamlSsoConfigurationService.class);

    /**
     * Source of the running configuration and of the absolute SSO and no-SSO URLs; every read or
     * write of configuration data in this class goes through it.
     */
    private final SamlSsoService samlSsoService;

    private final LicenseChecker licenseChecker;
    private final ConfigurationDataValidator configurationDataValidator;
    private final ReadOnlyModeDetector readOnlyModeDetector;
    private final AuthenticatorDetector authenticatorDetector;
    private final UserSyncService userSyncService;
    /**
     * Feeds the directory selection list of the frontend DTO; support information uses
     * crowdApiDirectoryAdapter instead.
     */
    private final DirectoryAdapter directoryAdapter;
    private final AttributeMappingOptionProvider attributeMappingOptionProvider;
    private final AttributeMappingTemplateProvider attributeMappingTemplateProvider;

    /**
     * Added to the connector list as both label and value after the user sync service's own
     * connectors.
     */
    private final static String NONE_CONNECTOR_NAME = "None";
    /**
     * Initial value of idpIdForNewTracker in the frontend state.
     */
    private final static int NONE_CONNECTOR_ID = -1;

    /**
     * Offered as the default value of the "statusFilter" key in the defaults map; the tracker
     * table's own filter entries start as null.
     */
    private final static List<String> statusFilter = Arrays.asList("NEW", "IN_PROGRESS", "LOGGED_IN", "LOGGED_OUT",
            "SESSION_PRESENT", "LOGIN_PAGE", "FAILED", "ERROR");
    /**
     * Offered as the default value of the "samlStatusFilter" key, parallel to statusFilter.
     */
    private final static List<String> samlStatusFilter = Arrays.asList("NEW", "CREATED_REQUEST", "SENT_REQUEST",
            "RECEIVED_RESPONSE", "PROCESSED_RESPONSE", "ERROR");

    /**
     * Looked up by tracker id when support information is requested.
     */
    private final AuthenticationTrackerRepository authenticationTrackerRepository;
    private final SupportInformationGenerator supportInformationGenerator;

    /**
     * Supplies the default session cookie name for the frontend and strips SAML defaults from the
     * configuration before it goes into support information.
     */
    private final ConfigurationDefaultSetter configurationDefaultSetter;
    /**
     * Applied to the defaults-cleared configuration before it is placed in support information.
     */
    private final ConfigurationDataSanitizer configurationDataSanitizer;

    /**
     * Used only for the "directories" entry of support information.
     */
    private final CrowdApiDirectoryAdapter crowdApiDirectoryAdapter;

    /**
     * Constructor with DIs
     *
     * @param licenseChecker             to check the licence status
     * @param readOnlyModeDetector       to check if the ReadOnlyMode is active
     * @param authenticatorDetector      to check the security configuration
     * @param samlSsoService             to get the configuration
     * @param configurationDataValidator to validate the configurationDTO
     * @param userSyncService            to get the available connectors
     * @param directoryAdapter           to get the available directories
     */
    @Autowired
    public SamlSsoConfigurationService(
            SamlSsoService samlSsoService,
            LicenseChecker licenseChecker,
            ConfigurationDataValidator configurationDataValidator,
            ReadOnlyModeDetector readOnlyModeDetector,
            AuthenticatorDetector authenticatorDetector,
            UserSyncService userSyncService,
            DirectoryAdapter directoryAdapter, AttributeMappingOptionProvider attributeMappingOptionProvider,
            AttributeMappingTemplateProvider attributeMappingTemplateProvider,
            AuthenticationTrackerRepository authenticationTrackerRepository,
            SupportInformationGenerator supportInformationGenerator,
            ConfigurationDefaultSetter configurationDefaultSetter,
            ConfigurationDataSanitizer configurationDataSanitizer,
            CrowdApiDirectoryAdapter crowdApiDirectoryAdapter) {
        this.samlSsoService = samlSsoService;
        this.licenseChecker = licenseChecker;
        this.configurationDataValidator = configurationDataValidator;
        this.readOnlyModeDetector = readOnlyModeDetector;
        this.authenticatorDetector = authenticatorDetector;
        this.userSyncService = userSyncService;
        this.directoryAdapter = directoryAdapter;
        this.attributeMappingOptionProvider = attributeMappingOptionProvider;
        this.attributeMappingTemplateProvider = attributeMappingTemplateProvider;
        this.authenticationTrackerRepository = authenticationTrackerRepository;
        this.supportInformationGenerator = supportInformationGenerator;
        this.configurationDefaultSetter = configurationDefaultSetter;
        this.configurationDataSanitizer = configurationDataSanitizer;
        this.crowdApiDirectoryAdapter = crowdApiDirectoryAdapter;
    }

    @Override
    public String getPluginFamily() {
        return "samlsso";
    }

    /**
     * accessMode and uipath are ignored, so reading and writing every UI path need the same
     * sysadmin privilege.
     */
    @Override
    public Predicate<UserProfile> getRequiredPrivilege(PrivilegeChecker.PrivilegeFactory privilegeFactory, PrivilegeChecker.AccessMode accessMode, String uipath) {
        // sysadmin only
        return privilegeFactory.isSysadmin();
    }

    /**
     * Groups IdP types into one OptionGroup per distinct deployment; each option's label is the
     * type's label and its value is the enum constant's name. Example: with types A and C in
     * deployment X and B in deployment Y, declared A, B, C, the result is X: [A, C] then Y: [B].
     * The inner filter rescans all values for every deployment.
     */
    private List<OptionGroup<String>> createIdPTypeList() {
        List<OptionGroup<String>> ret = new ArrayList<>();
        // distinct on this ordered sequential stream keeps first-seen order, so group order
        // follows the order of IdPType.values().
        Arrays.stream(IdPType.values()).map(IdPType::deployment).distinct().forEach(deployment -> {
            List<LabelValue<String>> options = Arrays.stream(IdPType.values())
                    .filter(idpType -> idpType.deployment() == deployment)
                    .map(idpType -> new LabelValue<>(idpType.label(), idpType.name()))
                    .collect(Collectors.toList());
            ret.add(new OptionGroup<>(deployment.label(), options));
        });
        return ret;
    }

    /**
     * Builds the whole frontend payload on each call; nothing is cached, so running-configuration
     * defaults, directories, connectors and the license status are read fresh every time.
     */
    @Override
    public FrontendDTO<ConfigurationData> getFrontendDTO(HttpServletRequest httpServletRequest, UserProfile userProfile, String uipath) throws ConfigurationLoadFailedException {
        // The stored data is validated before being sent, so the page opens showing any problems
        // already present in the running configuration.
        ConfigurationData configurationData = samlSsoService.getRunningConfiguration().getConfigurationData();
        ValidationResult validationResult = configurationDataValidator.validate(configurationData, null);


        authenticatorDetector.isCrowdAuthenticator();
        authenticatorDetector.isDenyPasswordAuthenticator();

        // filter all possible directories (no internal directories, active, writable)
        // create a list for the frontend (directory name -> directory id)
        List<LabelValue<Long>> directories = directoryAdapter.getDirectories().stream()
                .filter(dir -> dir.isActive() && !dir.isAtlasUser() && dir.isWritable())
                .map(directory -> new LabelValue<>(directory.getName(), directory.getId()))
                .collect(Collectors.toList());

        // Reduced below to its part before the first hyphen, so for example "2.5.1-beta-3" becomes
        // "2.5.1".
        String pluginVersion = PluginProperties.get("pluginVersion");

        // remove alpha/beta tags from version
        if (pluginVersion.contains("-")) {
            pluginVersion = pluginVersion.substring(0, pluginVersion.indexOf('-'));
        }

        // The three URLs are all derived from getAbsoluteSsoURL: the SSO URL itself, that URL plus
        // "/metadata" and that URL plus "/spcert".
        Map<String, Object> miscInfos = new HashMap<>();
        miscInfos.put("pluginMetadataUrl", samlSsoService.getAbsoluteSsoURL() + "/metadata");
        miscInfos.put("pluginEndpointUrl", samlSsoService.getAbsoluteSsoURL());
        miscInfos.put("pluginServiceProviderCertificatePemUrl", samlSsoService.getAbsoluteSsoURL() + "/spcert");
        // Stays null when the resource cannot be loaded; the error is logged and the DTO is still
        // built with a null wizard info value.
        String wizardInfosJson= null;
        try {
            wizardInfosJson = ResourceLoader.load("data/wizardInfos.json");
        } catch (ResourceLoader.LoadingFailedException e) {
            logger.error("Could not read wizard info file from bundle because \n {}", e.toString());
        }
        // Bundles read-only mode, the two authenticator flags, the filtered directories, the
        // trimmed version, the URL map, wizard JSON, attribute mapping options and templates and
        // the no-SSO URL in that constructor order.
        SamlSsoBackendState backendState = new SamlSsoBackendState(readOnlyModeDetector.isReadOnlyMode(), authenticatorDetector.isCrowdAuthenticator(), authenticatorDetector.isDenyPasswordAuthenticator(), directories, pluginVersion, miscInfos, wizardInfosJson, attributeMappingOptionProvider.getOptions(), attributeMappingTemplateProvider.getAttributeMappingTemplates(), samlSsoService.getAbsoluteNoSsoUrl());


        // Option lists for the frontend's selects, keyed by the name the UI refers to.
        Map<String, Object> selectionLists = new HashMap<>();
        selectionLists.put("connectors", createConnectorList());
        // Each enum-backed map goes from a constant's string form to the constant;
        // Collectors.toMap throws IllegalStateException on a duplicate key, so this depends on
        // every constant's toString being distinct.
        selectionLists.put("authnContextComparisonType", Arrays.stream(SAMLWrapperIdpConfiguration.AuthnContextComparisonType.values()).collect(Collectors.toMap(String::valueOf, value -> value)));
        selectionLists.put("nameIdFormat", Arrays.stream(SAMLWrapper.NameIdFormat.values()).collect(Collectors.toMap(String::valueOf, value -> value)));
        selectionLists.put("protocolBinding", Arrays.stream(SAMLWrapper.ProtocolBindingOfResponse.values()).collect(Collectors.toMap(String::valueOf, value -> value)));
        selectionLists.put("idpTypes", createIdPTypeList());
        // Contact types are a fixed list, not derived from any enum.
        selectionLists.put("contactType", Arrays.asList("other", "technical", "administrative", "support", "billing"));

        // Default values passed to the frontend next to, not inside, the configuration data;
        // nothing here changes the running configuration.
        Map<String, Object> defaults = new HashMap<>();
        // Velocity-style selection page: when $idpSelected is set a script redirects to
        // $selectedUrl after 3000 ms and any click cancels that timer; the password login link
        // appears only when $loginurl is set.
        defaults.put("idpSelectionPageTemplate", "<html>\n <head>\n  <title>Select Identity Provider</title>\n  $webResourceManager.requireResource(\"$pluginproperties.pluginkey:resources\")\n  <meta name=\"decorator\" content=\"atl.general\">\n </head>\n <body class=\"aui-layout aui-theme-default page-type-message\" >\n  <section id=\"content\" role=\"main\">\n   <div class=\"aui-page-panel\"><div class=\"aui-page-panel-inner\">\n    <section class=\"aui-page-panel-content\">\n     <div class=\"form-body\">\n     <h1>Select your Identity Provider</h1>\n     #if($idpSelected)\n      <p>Select or wait 3 seconds to use $selectedName <span class=\"aui-icon aui-icon-wait\"></span></p>\n        <script>\n          var timeout = setTimeout(\"location.href = '$selectedUrl';\", 3000);\n          window.onclick= function () { clearTimeout(timeout); } \n        </script>\n      #end\n      #foreach($idp in $idps)\n      <p>\n        <a href=\"$idp.ssoUrl\">$idp.name</a> $idp.description\n      </p>\n      #end\n      #if($loginurl)      <p>\n       <a href=\"$loginurl\">Login with username and password</a>\n      </p>\n      #end\n     </div>\n   </section>\n  </div>\n </div>\n</section>\n</body>\n</html>");
        // Starts with #disable_html_escaping(), so $emailDomainMap is written into the script
        // as-is and becomes the emailDomains variable, alongside ssoURL, for the page's own
        // scripts.
        defaults.put("idpByEmailPageTemplate", "#disable_html_escaping()\n<html>\n  <head>\n  <title>Enter your Email Address</title> \n  $webResourceManager.requireResource(\"$pluginproperties.pluginkey:idpByEmailResources\")\n  <meta name=\"decorator\" content=\"atl.general\">\n\t<script type=\"text/javascript\">\n\t  var emailDomains = $emailDomainMap;\n\t  var ssoURL = \"$ssourl\";\n\t</script>\n\t</head>\n\t<body class=\"aui-layout aui-theme-default page-type-message\">\n\t  <section id=\"content\" role=\"main\"> \n\t    <div class=\"aui-page-panel\">\n         <div class=\"aui-page-panel-inner\">\n           <section class=\"aui-page-panel-content\">\n             <h1>Single Sign On</h1>\n             <form class=\"aui top-label\" id=\"emailAddressForm\" >\n               <div class=\"field-group\">\n                 <label for=\"emailAddressField\">Enter your email address</label>\n                 <input type=\"text\" class=\"text\" id=\"emailAddressField\" name=\"emailAddressField\">\n                 <div class=\"description\">\n                   <div id=\"notFound\"   >No SSO destination found for this address</div>\n                   <div id=\"redirecting\"><span class=\"aui-icon aui-icon-wait\"></span>Redirecting...</div>\n                 </div>\n               </div>\n               #if($loginurl)\n               <p><a href=\"$loginurl\">Login with username and password</a></p>\n               #end\n             </form>\n           </section> \n         </div>\n       </div>\n     </section>\n\t</body>\n</html>");
        // Shows the tracker id only when $tracker is set and the unauthorized-user notice only
        // when $userid is set; $message adds a further error box.
        defaults.put("errorPageTemplate", "<html>\n <head>\n  <title>SAML Single Sign On failed</title>\n  $webResourceManager.requireResource(\"$pluginproperties.pluginkey:resources\")\n  <meta name=\"decorator\" content=\"atl.general\">\n </head>\n  <body class=\"aui-page-focused aui-page-medium\" >\n   <div class=\"aui-page-panel\">\n    <div class=\"aui-page-panel-inner\">\n     <section class=\"aui-page-panel-content\">\n      <h1>SAML Single Sign On failed</h1>\n      <div>Please contact your administrator       #if($tracker) and provide the tracker-id <b>$tracker</b> #end      or log in at the <a href=\"$loginurl\">login page</a>.</div>\n      #if($userid)\n       <div class=\"aui-message error\">$userid could not be authorized. This userid is unknown or the user does not have sufficient permissions.</div>\n      #end\n      #if($message)\n       <div class=\"aui-message error\">$message</div>\n      #end\n     </section>\n    </div>\n   </div>\n </body>\n</html>");
        // Variant of the error page without the tracker id and user id sections; only $loginurl
        // and $message are used.
        defaults.put("serviceDeskErrorPageTemplate", "<html>\n <head>\n  <title>SAML Single Sign On failed</title>\n  $webResourceManager.requireResource(\"$pluginproperties.pluginkey:resources\")\n  <meta name=\"decorator\" content=\"atl.general\">\n </head>\n  <body class=\"aui-page-focused aui-page-medium\" >\n   <div class=\"aui-page-panel\">\n    <div class=\"aui-page-panel-inner\">\n     <section class=\"aui-page-panel-content\">\n      <h1>SAML Single Sign On failed</h1>\n      <div>Please contact your administrator or log in at the <a href=\"$loginurl\">login page</a>.</div>\n      #if($message)\n       <div class=\"aui-message error\">$message</div>\n      #end\n     </section>\n    </div>\n   </div>\n </body>\n</html>");
        // Links to $baseurl and $logouturl so an already logged in user can return or log out
        // first.
        defaults.put("loggedInPageTemplate", "<html>\n <head>\n  <title>You are already logged in</title>\n  $webResourceManager.requireResource(\"$pluginproperties.pluginkey:resources\")\n  <meta name=\"decorator\" content=\"atl.general\">\n </head>\n <body class=\"aui-layout aui-theme-default page-type-message\" >\n  <section id=\"content\" role=\"main\">\n   <div class=\"aui-page-panel\"><div class=\"aui-page-panel-inner\">\n    <section class=\"aui-page-panel-content\">\n     <div class=\"form-body\">\n     <div class=\"aui-message info\"><span class=\"aui-icon icon-info\"></span><p class=\"title\">\n      <strong>You are already logged in.</strong></p>\n      <p>\n       <a href=\"$baseurl\">Click here</a> to return to the dashboard. To log in as another user you have to <a href=\"$logouturl\">logout</a> first.\n      </p>\n     </div>\n    </div>\n   </section>\n  </div>\n </div>\n</section>\n</body>\n</html>");
        // Offers password login only when $loginurl is set, always offers SSO again through
        // $ssourl and renders each entry of $messages with its messageType as part of the CSS
        // classes.
        defaults.put("loggedOutPageTemplate", "<html>\n <head>\n  <title>You are logged out now</title>\n  $webResourceManager.requireResource(\"$pluginproperties.pluginkey:resources\")\n  <meta name=\"decorator\" content=\"atl.general\">\n </head>\n <body class=\"aui-layout aui-theme-default page-type-message\" >\n  <section id=\"content\" role=\"main\">\n   <div class=\"aui-page-panel\"><div class=\"aui-page-panel-inner\">\n    <section class=\"aui-page-panel-content\">\n     <div class=\"form-body\">\n     <div class=\"aui-message info\"><span class=\"aui-icon icon-info\"></span><p class=\"title\">\n      <strong>You are logged out now</strong></p>\n      #if($loginurl)      <p>\n       <a href=\"$loginurl\">Login with username and password</a>\n      </p>\n      #end\n      <p>\n       <a href=\"$ssourl\">Login again with Single Sign On</a>  \n      </p>\n     </div>\n       #foreach( $message in $messages )\n       <div class=\"aui-message ${message.messageType}\">\n         <span class=\"aui-icon icon-${message.messageType}\"></span>\n         <p>${message.message}</p>\n       </div>\n    #end\n    </div>\n   </section>\n  </div>\n </div>\n</section>\n</body>\n</html>");
        // These defaults come from the running configuration's default getters and are read again
        // on every call.
        defaults.put("entityId", samlSsoService.getRunningConfiguration().getDefaultEntityId());
        defaults.put("enforceSsoUrls", samlSsoService.getRunningConfiguration().getDefaultEnforceSsoUrls());
        defaults.put("nonSsoUrls", samlSsoService.getRunningConfiguration().getDefaultNonSsoUrls());
        defaults.put("nonSsoUserAgents", samlSsoService.getRunningConfiguration().getDefaultNonSsoUserAgents());
        defaults.put("defaultRedirectUrl", samlSsoService.getRunningConfiguration().getDefaultRedirectUrl());
        defaults.put("responseIdStorageIntervalInHours", 48);
        defaults.put("trackerCleanupInterval", 60);
        defaults.put("metadataReloadInterval", 1440);
        defaults.put("statusFilter", statusFilter);
        defaults.put("samlStatusFilter", samlStatusFilter);
        // A fresh empty transformation per call, so the value handed out is a new instance each
        // time.
        defaults.put("newAttributeTransformation", new AttributeTransformationConfig());
        defaults.put("userIdDefaultAttribute", AttributeTransformationConfig.simple("ATTR_NAMEID", Target.Type.SYSTEM, "ATTR_NAME"));
        defaults.put("sessionCookieName", configurationDefaultSetter.getSessionIdCookieName());

        // Initial frontend state under the "sso" namespace; keys are put with null values so they
        // are present in the map from the start.
        Map<String, Object> ssoFrontendStateNamespace = new HashMap<>();
        ssoFrontendStateNamespace.put("newIdpType", null);

        // All tracker table filters start unset.
        Map<String, Object> filters = new HashMap<>();
        filters.put("statusFilter", null);
        filters.put("samlStatusFilter", null);
        filters.put("fromCreated", null);
        filters.put("fromLastModified", null);

        Map<String, Object> trackerTable = new HashMap<>();
        trackerTable.put("trackerTableResponse", null);
        // The limit is stored as the string "10", not as a number.
        trackerTable.put("trackerTableLimit", "10");
        trackerTable.put("trackerTableQueryString", new HashMap<String, String>());
        trackerTable.put("filters", filters);

        ssoFrontendStateNamespace.put("trackerTable", trackerTable);
        // New tracker creation starts with NONE_CONNECTOR_ID (-1) as the selected IdP id.
        ssoFrontendStateNamespace.put("idpIdForNewTracker", NONE_CONNECTOR_ID);

        // display name per IdP type for the UI; OTHER is shown as a generic "IdP"
        Map<String, String> idpTypesPretty = new HashMap<>();
        // Keys are toString() values while createIdPTypeList uses name(); they line up only as
        // long as IdPType does not override toString differently.
        Arrays.stream(IdPType.values()).forEach(value -> {
            if (value.equals(IdPType.OTHER)) {
                idpTypesPretty.put(value.toString(), "IdP");
            } else {
                idpTypesPretty.put(value.toString(), value.label());
            }
        });
        ssoFrontendStateNamespace.put("idpTypesPretty", idpTypesPretty);

        // The "sso" namespace is the only top-level entry of the frontend state.
        Map<String, Object> frontendState = new HashMap<>();
        frontendState.put("sso", ssoFrontendStateNamespace);

        // The license is checked on every call and travels with the configuration, its validation
        // result and the maps built above.
        return new SamlSsoFrontendDto(configurationData, licenseChecker.checkLicense(), validationResult, backendState, selectionLists, defaults, frontendState);
    }

    /**
     * Same validation as in getFrontendDTO; uipath is not passed on.
     */
    @Override
    public ValidationResult validate(ConfigurationData configurationData, String uipath) {
        return configurationDataValidator.validate(configurationData, null);
    }

    /**
     * validationResult, uipath and userProfile are not used here. The data is handed to the
     * running configuration and then read back, so the caller receives whatever that configuration
     * holds after its update rather than the submitted object.
     */
    @Override
    public ConfigurationData update(ConfigurationData configurationData, ValidationResult validationResult, String uipath, UserProfile userProfile) throws ConfigurationSaveFailedException {
        samlSsoService.getRunningConfiguration().update(configurationData);
        return samlSsoService.getRunningConfiguration().getConfigurationData();
    }

    /**
     * Returns the running data without validating it; only getFrontendDTO and validate run the
     * validator.
     */
    @Override
    public ConfigurationData getConfiguration(HttpServletRequest request, UserProfile userProfile, String uipath) throws ConfigurationLoadFailedException {
        return samlSsoService.getRunningConfiguration().getConfigurationData();
    }

    /**
     * Maps connector label to connector unique id. A null list from the user sync service yields a
     * map holding only the "None" entry; two connectors with the same label keep only the later
     * one, since HashMap.put overwrites.
     */
    private Map<String, String> createConnectorList() {
        Map<String, String> ret = new HashMap<>();
        List<de.priritor.usersync.api.LabelValue<String, String>> availableConnectorNamesAndUniqueIds = userSyncService.getAvailableConnectorNamesAndUniqueIds();
        if (availableConnectorNamesAndUniqueIds != null) {
            availableConnectorNamesAndUniqueIds.forEach(connector -> ret.put(connector.getLabel(), connector.getValue()));
        }
        // The "None" entry is put after the service's connectors, so it always holds the unique id
        // "None" (an IdP's userSyncConnectorUID without connector) even if the service reports a
        // connector of that name.
        ret.put(NONE_CONNECTOR_NAME, NONE_CONNECTOR_NAME);
        return ret;
    }

    @Override
    public DynamicFragmentProvider getDynamicFragmentProvider() {
        return null;
    }

    @Nullable
    @Override
    public ValidationResult validateFrontendStateFragment(String jsonString, String uiPath, String frontendStatePath) throws IOException {
        return null;
    }

    /**
     * A null supportInformation is replaced by a new map; otherwise the given map is filled in
     * place and the same instance is returned.
     */
    @Override
    public Map<String, Object> getSupportInformation(HttpServletRequest request, UserProfile userProfile, String uiPath, Map<String, Object> supportInformation, List<String> trackerIds) {
        if (supportInformation == null) {
            supportInformation = new HashMap<>();
        }

        // "authenticationTrackers" is set only when tracker ids are given; ids whose lookup
        // returns null are skipped silently, so the list can be shorter than trackerIds or empty.
        if (trackerIds != null && !trackerIds.isEmpty()) {
            List<AuthenticationTracker> trackers = new ArrayList<>();
            trackerIds.forEach(id -> {
                AuthenticationTracker tracker = authenticationTrackerRepository.get(id, false);
                if (tracker != null) {
                    trackers.add(tracker);
                }
            });
            supportInformation.put("authenticationTrackers", trackers);
        }

        // Connector information is gathered before the configuration is read; the two are
        // independent.
        List<ConnectorSupportInformation> connectorSupportInformation = supportInformationGenerator.generate(true);

        ConfigurationData configData = samlSsoService.getRunningConfiguration().getConfigurationData();

        // Defaults are cleared before sanitizing, and the cleared result, not configData, is what
        // gets sanitized and reported.
        ConfigurationData configDataWithoutDefaults = configurationDefaultSetter.clearSamlDefaults(configData);
        configurationDataSanitizer.sanitize(configDataWithoutDefaults);

        supportInformation.put("samlConfiguration", configDataWithoutDefaults);
        // Reports the authenticator class and, in the next entries, connector and directory
        // details so one map holds the state needed for diagnosis.
        supportInformation.put("authenticatorClass", authenticatorDetector.getAuthenticatorClass());
        supportInformation.put("userSyncConfiguration", connectorSupportInformation);
        // Directory data comes from crowdApiDirectoryAdapter here, unlike the filtered list built
        // from directoryAdapter in getFrontendDTO.
        supportInformation.put("directories", crowdApiDirectoryAdapter.getDirectoriesForSupportInformation());

        return supportInformation;
    }
}
