/*
 * Resolves one named user attribute from the SAML login information by running the IdP's
 * configured transformer chain for that name over the assertion attributes. resolve fetches the
 * chain, converts a TransformationFailedException into a SamlAuthenticationException tied to the
 * tracker, and returns the chain's first result, which may be null.
 */
package com.priritor.atlasplugins.samlsso.userauth;

import com.priritor.atlasplugins.samlsso.configuration.RunningIdPConfiguration;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTracker;
import com.priritor.samlwrapper.api.LoginInformation;
import com.priritor.samlwrapper.api.exception.SamlAuthenticationException;

import de.priritor.retransform.api.AttributeTransformerChain;
import de.priritor.retransform.api.AttributeTransformerChainResult;
import de.priritor.retransform.api.TransformationFailedException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class LoginInformationProcessor {
  /**
   * Only static helpers exist, so instances are never created.
   */
  private LoginInformationProcessor() { }

  @Nullable
  public static String resolve(@Nonnull String attributeName, @Nonnull LoginInformation loginInformation, @Nonnull RunningIdPConfiguration idpConfiguration, @Nonnull AuthenticationTracker tracker)
          throws SamlAuthenticationException {
    AttributeTransformerChain transformerChain = getTransformerChain(idpConfiguration, attributeName, tracker);

    AttributeTransformerChainResult chainResult;
    try {
      chainResult = transformerChain.transform(loginInformation.getAttributes());
    } catch (TransformationFailedException e) {
      throw new SamlAuthenticationException("Transforming userid failed", e, tracker);
    }
    return chainResult.getFirst();
  }

  @Nonnull
  private static AttributeTransformerChain getTransformerChain(RunningIdPConfiguration runningIdpConfiguration, String attributeName, AuthenticationTracker tracker) throws UserPreparationException {
    // Chains are keyed by attribute name, and an unconfigured name fails with a
    // UserPreparationException instead of returning null, which is why the result is nonnull.
    AttributeTransformerChain transformerChain = runningIdpConfiguration.getAttributeTransformerChainMap().get(attributeName);

    if (transformerChain == null) {
      throw new UserPreparationException("No transformer configured for attribute " + attributeName, tracker);
    }

    return transformerChain;
  }
}
