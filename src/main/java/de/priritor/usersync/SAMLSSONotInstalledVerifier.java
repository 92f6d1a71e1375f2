package de.priritor.usersync;

import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.auth.LoginUriProvider;

import de.priritor.reconfigure.PrivilegeChecker;
import de.priritor.reconfigure.api.ApplicationInformationProvider;

import java.util.Arrays;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;

/**
 * Checks, whether SAMLSSO(server) is installed on the same Atlassian-Application, which is not allowed, because in
 * SAMLSSO the functionality of UserSync is already included, so no need to run both plugins.
 * 
 *
 */
@Named("SAMLSSONotInstalledVerifier")
public class SAMLSSONotInstalledVerifier {

  /**
   * Any one of these keys being enabled blocks construction of this component.
   */
  private static final List<String> SAML_PLUGIN_KEYS = Arrays.asList(
      "com.priritor.atlasplugins.samlsso.Jira",
      "com.priritor.atlasplugins.samlsso.Confluence",
      "com.priritor.atlasplugins.samlsso-bitbucket",
      "com.priritor.atlasplugins.samlsso-bamboo",
      "com.priritor.atlasplugins.samlsso-fecru");

  @Inject
  public SAMLSSONotInstalledVerifier(@ComponentImport PluginAccessor pluginAccessor,
      @ComponentImport LoginUriProvider loginUriProvider,
      ApplicationInformationProvider applicationInformationProvider,
      PrivilegeChecker privilegeChecker) {
    // Throwing from the constructor makes creation of this component fail while a listed plugin is
    // enabled; the other parameters are not used.
    for (String pluginKey : SAML_PLUGIN_KEYS) {
      if (pluginAccessor.isPluginEnabled(pluginKey)) {
        throw new SAMLPluginIsInstalledException(pluginKey);
      }
    }
  }

  /**
   * Exception thrown if a SAML-SSO-plugin is installed.
   * 
   *
   */
  public static class SAMLPluginIsInstalledException extends RuntimeException {

    public SAMLPluginIsInstalledException(final String pluginKey) {
      super("This plugin cannot be enabled while " + pluginKey
          + " is enabled. The functionality is in included in " + pluginKey
          + " so there is no need to install UserSync here.");
    }

  }

}
