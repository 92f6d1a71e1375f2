/*
 * Fills unset fields of the SAML single sign-on configuration with built-in defaults and, in the
 * other direction, makes a copy in which values equal to those defaults are removed again.
 * addDefaults first walks each IdP entry, giving it a RelayState parameter name, a directory for
 * new users and any missing system attribute mappings. It then fills the global cookie name,
 * redirect URL, six Velocity page templates, metadata holder, entity id and, for new
 * configurations only, the non-SSO user agents. clearDefaults copies the configuration and nulls
 * the redirect URL, the six templates and each IdP's RelayState name when they equal the defaults
 * exactly. The template texts appear twice, once in each method, so a default edited in one place
 * must be edited identically in the other, or stored templates stop being recognised as defaults.
 */
package com.priritor.atlasplugins.samlsso.configuration;

import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.priritor.atlasplugins.samlsso.JiraServiceDeskDetector;
import com.priritor.atlasplugins.samlsso.Utils;
import com.priritor.atlasplugins.samlsso.configuration.metadata.MetadataInformationImpl;

import de.priritor.atlasuser.api.directory.DirectoryAdapter;
import de.priritor.retransform.config.AttributeTransformationConfig;
import de.priritor.retransform.config.Target;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no configuration state of its own; every method either reads one of the three injected
 * services or changes the ConfigurationData or IdpConfigurationData passed to it.
 */
public class ConfigurationDefaultSetter {
    /**
     * Filling a default is logged at info level for global settings and at debug level for IdP
     * settings; clearing a default is always logged at debug level.
     */
    private static final Logger logger = LoggerFactory.getLogger(ConfigurationDefaultSetter.class);

    /**
     * Supplies the canonical base URL from which getDefaultEntityId builds the default entity id.
     */
    private final ApplicationProperties applicationProperties;
    /**
     * Asked for the lowest directory id, which becomes the directory for new users when an IdP has
     * none or has the value 1.
     */
    private final DirectoryAdapter directoryAdapter;
    /**
     * Decides whether the two Service Desk system mappings are added to each IdP's attribute
     * transformations.
     */
    private final JiraServiceDeskDetector jiraServiceDeskDetector;

    /**
     * Only stores the three collaborators; nothing is checked here, so a null argument fails only
     * when the method that uses it runs.
     */
    public ConfigurationDefaultSetter(ApplicationProperties applicationProperties, DirectoryAdapter directoryAdapter, JiraServiceDeskDetector jiraServiceDeskDetector) {
        this.applicationProperties = applicationProperties;
        this.directoryAdapter = directoryAdapter;
        this.jiraServiceDeskDetector = jiraServiceDeskDetector;
    }

    /**
     * Changes configurationData in place and returns nothing; each field is overwritten only when
     * it is null or, for strings, empty. Because nothing already set is touched, calling this
     * twice on the same object has no further effect on the string and template fields. The
     * newConfig flag matters only for nonSsoUserAgents, so an administrator who emptied that list
     * on an existing configuration keeps an empty list.
     */
    public void addDefaults(ConfigurationData configurationData, boolean newConfig) {

        // A null IdP list is skipped rather than created; an empty list simply runs the loop zero
        // times.
        if (configurationData.idpConfigurations != null) {
            for (IdpConfigurationData idpConfig : configurationData.idpConfigurations) {
                // Resolves to the IdpConfigurationData overload below, which fills the per-IdP
                // fields and mapping list.
                addDefaults(idpConfig);
            }
        }
        // Unlike the checks that follow, this one does not trim, so a cookie name made only of
        // spaces is kept as it is.
        if (configurationData.sessionCookieName == null || configurationData.sessionCookieName.isEmpty()) {
            configurationData.sessionCookieName = getSessionIdCookieName();
        }
        // A redirect URL that is blank after trimming, such as "   ", is replaced by "/", the same
        // value that clearDefaults later recognises and removes.
        if (configurationData.defaultRedirectUrl == null || configurationData.defaultRedirectUrl.trim().isEmpty()) {
            configurationData.defaultRedirectUrl = "/";
        }
        // The default page reads $baseurl and $logouturl from its rendering context to offer a
        // link back and a logout link; the text must stay character-for-character equal to the
        // copy in clearDefaults.
        if (configurationData.loggedInPageTemplate == null || configurationData.loggedInPageTemplate.trim().isEmpty()) {
            logger.info("Setting loggedInPageTempate to default");
            configurationData.loggedInPageTemplate = "<html>\n" +
                    " <head>\n" +
                    "  <title>You are already logged in</title>\n" +
                    "  $webResourceManager.requireResource(\"$pluginproperties.pluginkey:resources\")\n" +
                    "  <meta name=\"decorator\" content=\"atl.general\">\n" +
                    " </head>\n" +
                    " <body class=\"aui-layout aui-theme-default page-type-message\" >\n" +
                    "  <section id=\"content\" role=\"main\">\n" +
                    "   <div class=\"aui-page-panel\"><div class=\"aui-page-panel-inner\">\n" +
                    "    <section class=\"aui-page-panel-content\">\n" +
                    "     <div class=\"form-body\">\n" +
                    "     <div class=\"aui-message info\"><span class=\"aui-icon icon-info\"></span><p class=\"title\">\n" +
                    "      <strong>You are already logged in.</strong></p>\n" +
                    "      <p>\n" +
                    "       <a href=\"$baseurl\">Click here</a> to return to the dashboard. To log in as another user you have to <a href=\"$logouturl\">logout</a> first.\n" +
                    "      </p>\n" +
                    "     </div>\n" +
                    "    </div>\n" +
                    "   </section>\n" +
                    "  </div>\n" +
                    " </div>\n" +
                    "</section>\n" +
                    "</body>\n" +
                    "</html>";
        }
        // This default shows the username and password link only when $loginurl is set, always
        // shows an SSO link to $ssourl, and renders each entry of $messages as a box whose style
        // class comes from its messageType.
        if (configurationData.loggedOutPageTemplate == null || configurationData.loggedOutPageTemplate.trim().isEmpty()) {
            logger.info("Setting loggedOutPageTempate to default");
            configurationData.loggedOutPageTemplate = "<html>\n" +
                    " <head>\n" +
                    "  <title>You are logged out now</title>\n" +
                    "  $webResourceManager.requireResource(\"$pluginproperties.pluginkey:resources\")\n" +
                    "  <meta name=\"decorator\" content=\"atl.general\">\n" +
                    " </head>\n" +
                    " <body class=\"aui-layout aui-theme-default page-type-message\" >\n" +
                    "  <section id=\"content\" role=\"main\">\n" +
                    "   <div class=\"aui-page-panel\"><div class=\"aui-page-panel-inner\">\n" +
                    "    <section class=\"aui-page-panel-content\">\n" +
                    "     <div class=\"form-body\">\n" +
                    "     <div class=\"aui-message info\"><span class=\"aui-icon icon-info\"></span><p class=\"title\">\n" +
                    "      <strong>You are logged out now</strong></p>\n" +
                    "      #if($loginurl)" +
                    "      <p>\n" +
                    "       <a href=\"$loginurl\">Login with username and password</a>\n" +
                    "      </p>\n" +
                    "      #end\n" +
                    "      <p>\n" +
                    "       <a href=\"$ssourl\">Login again with Single Sign On</a>  \n" +
                    "      </p>\n" +
                    "     </div>\n" +
                    "       #foreach( $message in $messages )\n" +
                    "       <div class=\"aui-message ${message.messageType}\">\n" +
                    "         <span class=\"aui-icon icon-${message.messageType}\"></span>\n" +
                    "         <p>${message.message}</p>\n" +
                    "       </div>\n" +
                    "    #end\n" +
                    "    </div>\n" +
                    "   </section>\n" +
                    "  </div>\n" +
                    " </div>\n" +
                    "</section>\n" +
                    "</body>\n" +
                    "</html>";

        }
        // The generic error page adds the tracker id only when $tracker is set, names the rejected
        // $userid when present and shows $message when present, alongside a link to $loginurl.
        if (configurationData.errorPageTemplate == null || configurationData.errorPageTemplate.trim().isEmpty()) {
            logger.info("Setting errorPageTempate to default");
            configurationData.errorPageTemplate = "<html>\n" +
                    " <head>\n" +
                    "  <title>SAML Single Sign On failed</title>\n" +
                    "  $webResourceManager.requireResource(\"$pluginproperties.pluginkey:resources\")\n" +
                    "  <meta name=\"decorator\" content=\"atl.general\">\n" +
                    " </head>\n" +
                    "  <body class=\"aui-page-focused aui-page-medium\" >\n" +
                    "   <div class=\"aui-page-panel\">\n" +
                    "    <div class=\"aui-page-panel-inner\">\n" +
                    "     <section class=\"aui-page-panel-content\">\n" +
                    "      <h1>SAML Single Sign On failed</h1>\n" +
                    "      <div>Please contact your administrator " +
                    "      #if($tracker) and provide the tracker-id <b>$tracker</b> #end " +
                    "     or log in at the <a href=\"$loginurl\">login page</a>.</div>\n" +
                    "      #if($userid)\n" +
                    "       <div class=\"aui-message error\">$userid could not be authorized. This userid is unknown or the user does not have sufficient permissions.</div>\n" +
                    "      #end\n" +
                    "      #if($message)\n" +
                    "       <div class=\"aui-message error\">$message</div>\n" +
                    "      #end\n" +
                    "     </section>\n" +
                    "    </div>\n" +
                    "   </div>\n" +
                    " </body>\n" +
                    "</html>";
        }
        // When $idpSelected is set, the page's script sends the browser to $selectedUrl after 3000
        // milliseconds unless any click on the window clears that timeout first; below it every
        // entry of $idps is listed with its ssoUrl, name and description.
        if (configurationData.idpSelectionPageTemplate == null || configurationData.idpSelectionPageTemplate.trim().isEmpty()) {
            logger.info("Setting idpSelectionPageTemplate to default");
            configurationData.idpSelectionPageTemplate = "<html>\n" +
                    " <head>\n" +
                    "  <title>Select Identity Provider</title>\n" +
                    "  $webResourceManager.requireResource(\"$pluginproperties.pluginkey:resources\")\n" +
                    "  <meta name=\"decorator\" content=\"atl.general\">\n" +
                    " </head>\n" +
                    " <body class=\"aui-layout aui-theme-default page-type-message\" >\n" +
                    "  <section id=\"content\" role=\"main\">\n" +
                    "   <div class=\"aui-page-panel\"><div class=\"aui-page-panel-inner\">\n" +
                    "    <section class=\"aui-page-panel-content\">\n" +
                    "     <div class=\"form-body\">\n" +
                    "     <h1>Select your Identity Provider</h1>\n" +
                    "     #if($idpSelected)\n" +
                    "      <p>Select or wait 3 seconds to use $selectedName <span class=\"aui-icon aui-icon-wait\"></span></p>\n" +
                    "        <script>\n" +
                    "          var timeout = setTimeout(\"location.href = '$selectedUrl';\", 3000);\n" +
                    "          window.onclick= function () { clearTimeout(timeout); } \n" +
                    "        </script>\n" +
                    "      #end\n" +
                    "      #foreach($idp in $idps)\n" +
                    "      <p>\n" +
                    "        <a href=\"$idp.ssoUrl\">$idp.name</a> $idp.description\n" +
                    "      </p>\n" +
                    "      #end\n" +
                    "      #if($loginurl)" +
                    "      <p>\n" +
                    "       <a href=\"$loginurl\">Login with username and password</a>\n" +
                    "      </p>\n" +
                    "      #end\n" +
                    "     </div>\n" +
                    "   </section>\n" +
                    "  </div>\n" +
                    " </div>\n" +
                    "</section>\n" +
                    "</body>\n" +
                    "</html>";

        }
        // A shorter error page than the generic one: it offers no tracker id or user id and shows
        // only the login link and an optional $message.
        if (configurationData.serviceDeskErrorPageTemplate == null || configurationData.serviceDeskErrorPageTemplate.trim().isEmpty()) {
            logger.info("Setting serviceDeskErrorPageTemplate to default");
            configurationData.serviceDeskErrorPageTemplate = "<html>\n" +
                    " <head>\n" +
                    "  <title>SAML Single Sign On failed</title>\n" +
                    "  $webResourceManager.requireResource(\"$pluginproperties.pluginkey:resources\")\n" +
                    "  <meta name=\"decorator\" content=\"atl.general\">\n" +
                    " </head>\n" +
                    "  <body class=\"aui-page-focused aui-page-medium\" >\n" +
                    "   <div class=\"aui-page-panel\">\n" +
                    "    <div class=\"aui-page-panel-inner\">\n" +
                    "     <section class=\"aui-page-panel-content\">\n" +
                    "      <h1>SAML Single Sign On failed</h1>\n" +
                    "      <div>Please contact your administrator or log in at the <a href=\"$loginurl\">login page</a>.</div>\n" +
                    "      #if($message)\n" +
                    "       <div class=\"aui-message error\">$message</div>\n" +
                    "      #end\n" +
                    "     </section>\n" +
                    "    </div>\n" +
                    "   </div>\n" +
                    " </body>\n" +
                    "</html>";
        }
        // The template starts with #disable_html_escaping(), so $emailDomainMap is placed
        // unescaped into a JavaScript variable and $ssourl into a JavaScript string, and it loads
        // the idpByEmailResources resource instead of the plain resources that the other pages
        // use.
        if (configurationData.idpByEmailPageTemplate == null || configurationData.idpByEmailPageTemplate.trim().isEmpty()) {
            logger.info("Setting idpByEmailPageTemplate to default");
            configurationData.idpByEmailPageTemplate = "#disable_html_escaping()\n" +
                    "<html>\n" +
                    "  <head>\n" +
                    "  <title>Enter your Email Address</title> \n" +
                    "  $webResourceManager.requireResource(\"$pluginproperties.pluginkey:idpByEmailResources\")\n" +
                    "  <meta name=\"decorator\" content=\"atl.general\">\n" +
                    "\t<script type=\"text/javascript\">\n" +
                    "\t  var emailDomains = $emailDomainMap;\n" +
                    "\t  var ssoURL = \"$ssourl\";\n" +
                    "\t</script>\n" +
                    "\t</head>\n" +
                    "\t<body class=\"aui-layout aui-theme-default page-type-message\">\n" +
                    "\t  <section id=\"content\" role=\"main\"> \n" +
                    "\t    <div class=\"aui-page-panel\">\n" +
                    "         <div class=\"aui-page-panel-inner\">\n" +
                    "           <section class=\"aui-page-panel-content\">\n" +
                    "             <h1>Single Sign On</h1>\n" +
                    "             <form class=\"aui top-label\" id=\"emailAddressForm\" >\n" +
                    "               <div class=\"field-group\">\n" +
                    "                 <label for=\"emailAddressField\">Enter your email address</label>\n" +
                    "                 <input type=\"text\" class=\"text\" id=\"emailAddressField\" name=\"emailAddressField\">\n" +
                    "                 <div class=\"description\">\n" +
                    "                   <div id=\"notFound\"   >No SSO destination found for this address</div>\n" +
                    "                   <div id=\"redirecting\"><span class=\"aui-icon aui-icon-wait\"></span>Redirecting...</div>\n" +
                    "                 </div>\n" +
                    "               </div>\n" +
                    "               #if($loginurl)\n" +
                    "               <p><a href=\"$loginurl\">Login with username and password</a></p>\n" +
                    "               #end\n" +
                    "             </form>\n" +
                    "           </section> \n" +
                    "         </div>\n" +
                    "       </div>\n" +
                    "     </section>\n" +
                    "\t</body>\n" +
                    "</html>";
        }

        // Only a missing holder is replaced with a new MetadataInformationImpl; an existing one is
        // kept as it is, and clearDefaults never removes it.
        if (configurationData.metadataInformation == null) {
            configurationData.metadataInformation = new MetadataInformationImpl();
        }

        // The default depends on the current canonical base URL, so a base URL that changes later
        // does not change an entity id that was already filled and stored.
        if (configurationData.entityId == null || configurationData.entityId.trim().isEmpty()) {
            configurationData.entityId = getDefaultEntityId();
            logger.info("Entity Id is not set, using {}", configurationData.entityId);
        }
        // Requires nonSsoUserAgents to be non-null, since isEmpty is called on it directly; the
        // logged text is the same literal that getDefaultNonSsoUserAgents splits.
        if (newConfig && configurationData.nonSsoUserAgents.isEmpty()) {
            logger.info("Setting nonSsoUserAgents to default {}", "Jakarta Commons-HttpClient,ms-office,Microsoft Office");
            configurationData.nonSsoUserAgents = getDefaultNonSsoUserAgents();
        }

    }

    /**
     * Appends "/plugins/servlet/samlsso" to the canonical base URL reported by the application, so
     * a base URL that ends without a slash gives a single slash before the servlet path.
     */
    public String getDefaultEntityId() {
        return applicationProperties.getBaseUrl(UrlMode.CANONICAL) + "/plugins/servlet/samlsso";
    }

    /**
     * Returns the immutable empty list from Collections, so a caller that wants to add entries
     * must copy it into a list of its own first.
     */
    public
    @NotNull
    List<String> getDefaultEnforceSsoUrls() {
        return Collections.emptyList();
    }


    /**
     * Same immutable empty list as the enforce list above; by default no URL is exempt from single
     * sign-on.
     */
    public
    @NotNull
    List<String> getDefaultNonSsoUrls() {
        return Collections.emptyList();
    }

    /**
     * Passes the comma-separated literal to Utils.splitString; the same literal is written to the
     * log in addDefaults, so the two must be kept in step.
     */
    public
    @NotNull
    List<String> getDefaultNonSsoUserAgents() {
        return Utils.splitString("Jakarta Commons-HttpClient,ms-office,Microsoft Office");
    }

    /**
     * Returns a copy of the configuration in which the fields that have their default values are cleared.
     */
    public ConfigurationData clearDefaults(ConfigurationData configurationDataToClear) {

        // Works on a copy made by the ConfigurationData copy constructor, so the top-level fields
        // of the argument keep their values while the returned object loses its defaults.
        ConfigurationData configurationData = new ConfigurationData(configurationDataToClear);

        // The per-IdP clearing changes whichever IdpConfigurationData objects the copy holds, and
        // it only resets the RelayState parameter name.
        if (configurationData.idpConfigurations != null) {
            for (IdpConfigurationData idpConfig : configurationData.idpConfigurations) {
                clearDefaults(idpConfig);
            }
        }
        // Only the exact string "/" counts as the default here, whereas addDefaults also fills
        // blank values; a stored " / " is therefore kept.
        if (configurationData.defaultRedirectUrl != null && configurationData.defaultRedirectUrl.equals("/")) {
            logger.debug("defaultRedirectUrl is default, clearing");
            configurationData.defaultRedirectUrl = null;
        }
        // The comparison uses String.equals, so an edited template that differs by even one space
        // or line break is kept, while a default template comes back as null and is filled again
        // by the next addDefaults call.
        if (configurationData.loggedInPageTemplate != null && configurationData.loggedInPageTemplate.equals("<html>\n" +
                " <head>\n" +
                "  <title>You are already logged in</title>\n" +
                "  $webResourceManager.requireResource(\"$pluginproperties.pluginkey:resources\")\n" +
                "  <meta name=\"decorator\" content=\"atl.general\">\n" +
                " </head>\n" +
                " <body class=\"aui-layout aui-theme-default page-type-message\" >\n" +
                "  <section id=\"content\" role=\"main\">\n" +
                "   <div class=\"aui-page-panel\"><div class=\"aui-page-panel-inner\">\n" +
                "    <section class=\"aui-page-panel-content\">\n" +
                "     <div class=\"form-body\">\n" +
                "     <div class=\"aui-message info\"><span class=\"aui-icon icon-info\"></span><p class=\"title\">\n" +
                "      <strong>You are already logged in.</strong></p>\n" +
                "      <p>\n" +
                "       <a href=\"$baseurl\">Click here</a> to return to the dashboard. To log in as another user you have to <a href=\"$logouturl\">logout</a> first.\n" +
                "      </p>\n" +
                "     </div>\n" +
                "    </div>\n" +
                "   </section>\n" +
                "  </div>\n" +
                " </div>\n" +
                "</section>\n" +
                "</body>\n" +
                "</html>")) {
            // Nulling the field, rather than storing the text, lets a later change of the built-in
            // default reach configurations that never customised this page.
            logger.debug("loggedInPageTemplate is default, clearing");
            configurationData.loggedInPageTemplate = null;
        }
        // Must match the loggedOutPageTemplate literal in addDefaults exactly, including the
        // "#if($loginurl)" fragment that is joined to the next line without a line break.
        if (configurationData.loggedOutPageTemplate != null && configurationData.loggedOutPageTemplate.equals("<html>\n" +
                " <head>\n" +
                "  <title>You are logged out now</title>\n" +
                "  $webResourceManager.requireResource(\"$pluginproperties.pluginkey:resources\")\n" +
                "  <meta name=\"decorator\" content=\"atl.general\">\n" +
                " </head>\n" +
                " <body class=\"aui-layout aui-theme-default page-type-message\" >\n" +
                "  <section id=\"content\" role=\"main\">\n" +
                "   <div class=\"aui-page-panel\"><div class=\"aui-page-panel-inner\">\n" +
                "    <section class=\"aui-page-panel-content\">\n" +
                "     <div class=\"form-body\">\n" +
                "     <div class=\"aui-message info\"><span class=\"aui-icon icon-info\"></span><p class=\"title\">\n" +
                "      <strong>You are logged out now</strong></p>\n" +
                "      #if($loginurl)" +
                "      <p>\n" +
                "       <a href=\"$loginurl\">Login with username and password</a>\n" +
                "      </p>\n" +
                "      #end\n" +
                "      <p>\n" +
                "       <a href=\"$ssourl\">Login again with Single Sign On</a>  \n" +
                "      </p>\n" +
                "     </div>\n" +
                "       #foreach( $message in $messages )\n" +
                "       <div class=\"aui-message ${message.messageType}\">\n" +
                "         <span class=\"aui-icon icon-${message.messageType}\"></span>\n" +
                "         <p>${message.message}</p>\n" +
                "       </div>\n" +
                "    #end\n" +
                "    </div>\n" +
                "   </section>\n" +
                "  </div>\n" +
                " </div>\n" +
                "</section>\n" +
                "</body>\n" +
                "</html>")) {
            logger.debug("loggedOutPageTemplate is default, clearing");
            configurationData.loggedOutPageTemplate = null;
        }
        // Must match the errorPageTemplate literal in addDefaults exactly, including the lines
        // that are joined with spaces around the tracker fragment rather than with line breaks.
        if (configurationData.errorPageTemplate != null && configurationData.errorPageTemplate.equals("<html>\n" +
                " <head>\n" +
                "  <title>SAML Single Sign On failed</title>\n" +
                "  $webResourceManager.requireResource(\"$pluginproperties.pluginkey:resources\")\n" +
                "  <meta name=\"decorator\" content=\"atl.general\">\n" +
                " </head>\n" +
                "  <body class=\"aui-page-focused aui-page-medium\" >\n" +
                "   <div class=\"aui-page-panel\">\n" +
                "    <div class=\"aui-page-panel-inner\">\n" +
                "     <section class=\"aui-page-panel-content\">\n" +
                "      <h1>SAML Single Sign On failed</h1>\n" +
                "      <div>Please contact your administrator " +
                "      #if($tracker) and provide the tracker-id <b>$tracker</b> #end " +
                "     or log in at the <a href=\"$loginurl\">login page</a>.</div>\n" +
                "      #if($userid)\n" +
                "       <div class=\"aui-message error\">$userid could not be authorized. This userid is unknown or the user does not have sufficient permissions.</div>\n" +
                "      #end\n" +
                "      #if($message)\n" +
                "       <div class=\"aui-message error\">$message</div>\n" +
                "      #end\n" +
                "     </section>\n" +
                "    </div>\n" +
                "   </div>\n" +
                " </body>\n" +
                "</html>")) {
            logger.debug("errorPageTemplate is default, clearing");
            configurationData.errorPageTemplate = null;
        }
        // Compared against the same text that addDefaults writes for the IdP selection page,
        // including the inline script with its 3000 millisecond timeout.
        if (configurationData.idpSelectionPageTemplate != null && configurationData.idpSelectionPageTemplate.equals("<html>\n" +
                " <head>\n" +
                "  <title>Select Identity Provider</title>\n" +
                "  $webResourceManager.requireResource(\"$pluginproperties.pluginkey:resources\")\n" +
                "  <meta name=\"decorator\" content=\"atl.general\">\n" +
                " </head>\n" +
                " <body class=\"aui-layout aui-theme-default page-type-message\" >\n" +
                "  <section id=\"content\" role=\"main\">\n" +
                "   <div class=\"aui-page-panel\"><div class=\"aui-page-panel-inner\">\n" +
                "    <section class=\"aui-page-panel-content\">\n" +
                "     <div class=\"form-body\">\n" +
                "     <h1>Select your Identity Provider</h1>\n" +
                "     #if($idpSelected)\n" +
                "      <p>Select or wait 3 seconds to use $selectedName <span class=\"aui-icon aui-icon-wait\"></span></p>\n" +
                "        <script>\n" +
                "          var timeout = setTimeout(\"location.href = '$selectedUrl';\", 3000);\n" +
                "          window.onclick= function () { clearTimeout(timeout); } \n" +
                "        </script>\n" +
                "      #end\n" +
                "      #foreach($idp in $idps)\n" +
                "      <p>\n" +
                "        <a href=\"$idp.ssoUrl\">$idp.name</a> $idp.description\n" +
                "      </p>\n" +
                "      #end\n" +
                "      #if($loginurl)" +
                "      <p>\n" +
                "       <a href=\"$loginurl\">Login with username and password</a>\n" +
                "      </p>\n" +
                "      #end\n" +
                "     </div>\n" +
                "   </section>\n" +
                "  </div>\n" +
                " </div>\n" +
                "</section>\n" +
                "</body>\n" +
                "</html>")) {
            logger.debug("idpSelectionPageTemplate is default, clearing");
            configurationData.idpSelectionPageTemplate = null;
        }
        // Service Desk error page comparison; because the text differs from the generic error
        // page, each of the two fields is only cleared by its own literal.
        if (configurationData.serviceDeskErrorPageTemplate != null && configurationData.serviceDeskErrorPageTemplate.equals("<html>\n" +
                " <head>\n" +
                "  <title>SAML Single Sign On failed</title>\n" +
                "  $webResourceManager.requireResource(\"$pluginproperties.pluginkey:resources\")\n" +
                "  <meta name=\"decorator\" content=\"atl.general\">\n" +
                " </head>\n" +
                "  <body class=\"aui-page-focused aui-page-medium\" >\n" +
                "   <div class=\"aui-page-panel\">\n" +
                "    <div class=\"aui-page-panel-inner\">\n" +
                "     <section class=\"aui-page-panel-content\">\n" +
                "      <h1>SAML Single Sign On failed</h1>\n" +
                "      <div>Please contact your administrator or log in at the <a href=\"$loginurl\">login page</a>.</div>\n" +
                "      #if($message)\n" +
                "       <div class=\"aui-message error\">$message</div>\n" +
                "      #end\n" +
                "     </section>\n" +
                "    </div>\n" +
                "   </div>\n" +
                " </body>\n" +
                "</html>")) {
            logger.debug("serviceDeskErrorPageTemplate is default, clearing");
            configurationData.serviceDeskErrorPageTemplate = null;
        }
        // The comparison includes the leading #disable_html_escaping() line and the tab
        // characters, so a template copied without them is kept as customised.
        if (configurationData.idpByEmailPageTemplate != null && configurationData.idpByEmailPageTemplate.equals("#disable_html_escaping()\n" +
                "<html>\n" +
                "  <head>\n" +
                "  <title>Enter your Email Address</title> \n" +
                "  $webResourceManager.requireResource(\"$pluginproperties.pluginkey:idpByEmailResources\")\n" +
                "  <meta name=\"decorator\" content=\"atl.general\">\n" +
                "\t<script type=\"text/javascript\">\n" +
                "\t  var emailDomains = $emailDomainMap;\n" +
                "\t  var ssoURL = \"$ssourl\";\n" +
                "\t</script>\n" +
                "\t</head>\n" +
                "\t<body class=\"aui-layout aui-theme-default page-type-message\">\n" +
                "\t  <section id=\"content\" role=\"main\"> \n" +
                "\t    <div class=\"aui-page-panel\">\n" +
                "         <div class=\"aui-page-panel-inner\">\n" +
                "           <section class=\"aui-page-panel-content\">\n" +
                "             <h1>Single Sign On</h1>\n" +
                "             <form class=\"aui top-label\" id=\"emailAddressForm\" >\n" +
                "               <div class=\"field-group\">\n" +
                "                 <label for=\"emailAddressField\">Enter your email address</label>\n" +
                "                 <input type=\"text\" class=\"text\" id=\"emailAddressField\" name=\"emailAddressField\">\n" +
                "                 <div class=\"description\">\n" +
                "                   <div id=\"notFound\"   >No SSO destination found for this address</div>\n" +
                "                   <div id=\"redirecting\"><span class=\"aui-icon aui-icon-wait\"></span>Redirecting...</div>\n" +
                "                 </div>\n" +
                "               </div>\n" +
                "               #if($loginurl)\n" +
                "               <p><a href=\"$loginurl\">Login with username and password</a></p>\n" +
                "               #end\n" +
                "             </form>\n" +
                "           </section> \n" +
                "         </div>\n" +
                "       </div>\n" +
                "     </section>\n" +
                "\t</body>\n" +
                "</html>")) {
            logger.debug("idpByEmailPageTemplate is default, clearing");
            configurationData.idpByEmailPageTemplate = null;
        }
        // Fields filled by addDefaults but not checked here, namely sessionCookieName, entityId,
        // metadataInformation, nonSsoUserAgents, directoryIdForNewUsers and the attribute
        // mappings, stay in the returned copy with their filled values.
        return configurationData;
    }

    /**
     * Changes one IdP entry in place. The transformation list is created first when it is null, so
     * the mapping checks that follow can always stream and append to it. Mappings are appended in
     * a fixed order, name, full name, email, groups, then the two Service Desk ones, and only for
     * targets that have no SYSTEM mapping yet, so repeated calls add nothing new.
     */
    public void addDefaults(IdpConfigurationData idpConfig) {

        // Whitespace-only names count as unset; clearDefaults later removes the name only when it
        // is exactly "RelayState".
        if (idpConfig.relayStateParameterName == null || idpConfig.relayStateParameterName.trim().isEmpty()) {
            logger.debug("Setting RelayState parameter name to default {}", "RelayState");
            idpConfig.relayStateParameterName = "RelayState";
        }
        // An id of 1 is treated the same as a missing id; for example, with a lowest directory id
        // of 10000, both null and 1 become 10000, while any other id such as 2 is kept.
        if (idpConfig.directoryIdForNewUsers == null || idpConfig.directoryIdForNewUsers.equals(1l)) {
            // getLowestDirectoryId is called once for this log line and again for the assignment,
            // so both calls should return the same value.
            logger.debug("Setting directoryIdForNewUsers to default {}", directoryAdapter.getLowestDirectoryId());
            idpConfig.directoryIdForNewUsers = directoryAdapter.getLowestDirectoryId();
        }
        // The list is created as an ArrayList because the mapping checks below append to it; a
        // fixed-size or immutable list passed in from elsewhere would fail on add.
        if (idpConfig.attributeTransformations == null) {
            idpConfig.attributeTransformations = new ArrayList<>();
        }

        // if no system mapping for ATTR_NAME is present, map ATTR_NAMEID to it
        if (containsNoSystemMapping("ATTR_NAME", idpConfig.attributeTransformations)) {
            // Unlike the three mappings below, this one names a source, taking the SYSTEM name
            // attribute from ATTR_NAMEID. For example, a list that holds only a SYSTEM ATTR_EMAIL
            // mapping gains ATTR_NAME, ATTR_FULLNAME and ATTR_GROUPS here and below, but no second
            // ATTR_EMAIL mapping.
            idpConfig.attributeTransformations.add(AttributeTransformationConfig.simple("ATTR_NAMEID", Target.Type.SYSTEM, "ATTR_NAME"));
        }
        if (containsNoSystemMapping("ATTR_FULLNAME", idpConfig.attributeTransformations)) {
            // This overload of simple receives only the target type and name, with no source
            // attribute.
            idpConfig.attributeTransformations.add(AttributeTransformationConfig.simple(Target.Type.SYSTEM, "ATTR_FULLNAME"));
        }
        if (containsNoSystemMapping("ATTR_EMAIL", idpConfig.attributeTransformations)) {
            idpConfig.attributeTransformations.add(AttributeTransformationConfig.simple(Target.Type.SYSTEM, "ATTR_EMAIL"));
        }

        if (containsNoSystemMapping("ATTR_GROUPS", idpConfig.attributeTransformations)) {
            idpConfig.attributeTransformations.add(AttributeTransformationConfig.simple(Target.Type.SYSTEM, "ATTR_GROUPS"));
        }

        // The detector is asked again on each call, so whether the two Service Desk mappings are
        // added follows the detector's answer at the time the configuration is filled.
        if(jiraServiceDeskDetector.isJiraServiceDesk()) {
            // Checked separately from ATTR_DEFAULT_SD_CUSTOMER_GROUPS, so an IdP that already maps
            // one of the two gets only the other.
            if (containsNoSystemMapping("JIRA.ATTR_ORGANIZATIONS", idpConfig.attributeTransformations)) {
                idpConfig.attributeTransformations.add(AttributeTransformationConfig.simple(Target.Type.SYSTEM, "JIRA.ATTR_ORGANIZATIONS"));
            }
            if (containsNoSystemMapping("ATTR_DEFAULT_SD_CUSTOMER_GROUPS", idpConfig.attributeTransformations)) {
                idpConfig.attributeTransformations.add(AttributeTransformationConfig.simple(Target.Type.SYSTEM, "ATTR_DEFAULT_SD_CUSTOMER_GROUPS"));
            }
        }
    }

    /**
     * Looks only at SYSTEM targets, so a mapping to a target of another type with the same name
     * still counts as missing. On an empty list noneMatch returns true, which is how a new IdP
     * receives every default mapping. Objects.equals lets a target with a null name be compared
     * without failing.
     */
    private boolean containsNoSystemMapping(String targetAttributeName, List<AttributeTransformationConfig> attributeTransformationConfigs) {

        return attributeTransformationConfigs.stream().noneMatch(trans -> trans.target.type == Target.Type.SYSTEM && Objects.equals(trans.target.name, targetAttributeName));
    }

    /**
     * Changes the given entry in place; the other per-IdP defaults, the directory id and the added
     * attribute mappings, are left untouched.
     */
    private void clearDefaults(IdpConfigurationData idpConfig) {
        if (idpConfig.relayStateParameterName != null && idpConfig.relayStateParameterName.equals("RelayState")) {
            logger.debug("relayStateParameterName is default, clearing it");
            idpConfig.relayStateParameterName = null;
        }
    }


    /**
     * The fixed name "JSESSIONID" is what addDefaults stores when the session cookie name is null
     * or empty; clearDefaults does not remove it.
     */
    public String getSessionIdCookieName() {

        return "JSESSIONID";
    }


}
