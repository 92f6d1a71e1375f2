/*
 * Abstraction over the user directory used during SAML login: looking up a user by userid and
 * attribute name, which may yield no principal, plus listing group names and testing whether a
 * group exists.
 */
package com.priritor.atlasplugins.samlsso.userauth;

import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTracker;
import com.priritor.samlwrapper.api.exception.SamlAuthenticationException;

import java.security.Principal;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public interface DirectoryAdapter {

  static final int MAX_GROUPS = 0;

  @Nullable Principal findUser(@Nonnull String userid, @Nonnull String attributeName, @Nonnull AuthenticationTracker tracker, boolean allowCreate, boolean checkStatus) throws SamlAuthenticationException;

  @Nonnull List<String> getGroupNames();

  boolean groupExists(String groupName);

}
