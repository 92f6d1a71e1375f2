/*
 * Applies one configured cleanup behaviour to a single user through the adapter: delete it,
 * deactivate it, replace its name, e-mail and full name with an unused random username, or leave
 * it as it is, optionally also emptying its group list. The public cleanupUser stamps updates with
 * the current time, while CleanupFunction calls the protected overload with the user's stored
 * timestamp. userIsAlreadyCleanedUp mirrors the branches in which cleanupUser returns NOT_MODIFIED
 * without calling the adapter.
 */
package de.priritor.usersync.api.cleanup;

import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.atlasuser.api.user.AtlasUserReference;
import de.priritor.atlasuser.api.user.AtlasUserResult;
import de.priritor.atlasuser.impl.user.AtlasUserBuilder;
import de.priritor.atlasuser.impl.user.AtlasUserResultBuilder;
import de.priritor.commons.util.PasswordUtil;

import java.util.Collection;
import java.util.Collections;

public class UserCleanup {

  protected final CleanupBehaviour behaviour;
  protected final AtlasUserAdapter atlasUserAdapter;
  protected final Collection<String> knownAttributes;
  /**
   * When true, every behaviour other than DELETE writes an empty ATTR_GROUPS, so those branches
   * update the user on every run, even when it is already disabled or anonymized.
   */
  private final boolean removeAllGroupAssignmentsOnCleanup;

  public UserCleanup(CleanupBehaviour behaviour, AtlasUserAdapter atlasUserAdapter, Collection<String> knownAttributes, boolean removeAllGroupAssignmentsOnCleanup) {
    this.behaviour = behaviour;
    this.atlasUserAdapter = atlasUserAdapter;
    this.knownAttributes = knownAttributes;
    this.removeAllGroupAssignmentsOnCleanup = removeAllGroupAssignmentsOnCleanup;
  }

  protected AtlasUserResult cleanupUser(AtlasUser atlasUser, AtlasUserResultBuilder resultBuilder, long timestamp) {
    AtlasUserResult resultToReturn;
    switch (behaviour) {
      case DELETE:
        resultToReturn = atlasUserAdapter.delete(atlasUser.getReference());
        break;
      case DISABLE:
        // Clearing groups forces an update even for an inactive user; without the flag, an already
        // inactive user is reported as NOT_MODIFIED.
        if(removeAllGroupAssignmentsOnCleanup){
          resultToReturn = atlasUserAdapter.update(AtlasUser.builder().findBy(atlasUser.getReference()).active(false).with("ATTR_GROUPS", Collections.emptyList()).build(),
                  timestamp, null);
        } else {
          if (atlasUser.isActive()) {
            resultToReturn = atlasUserAdapter.update(AtlasUser.builder().findBy(atlasUser.getReference()).active(false).build(), timestamp, null);
          } else {
            resultToReturn = resultBuilder.operation(AtlasUserResult.Operation.NOT_MODIFIED).build();
          }
        }

        break;
      case ANONYMIZE_REVERSIBLE:
        // The ATTR_IS_ANONYMIZED marker makes anonymization happen once: later runs keep the first
        // random name instead of generating another.
        if(!atlasUser.get("ATTR_IS_ANONYMIZED").isPresent()){
          // pick a random username that is not yet taken in any directory
          String randomString;
          // Candidates are drawn repeatedly until userWithUsernameExistsInAnyDirectory reports no
          // match for the candidate.
          do {
            randomString = "user-" + PasswordUtil.generateSecureRandomToken(5, 0, 5);
          } while (userWithUsernameExistsInAnyDirectory(randomString));

          AtlasUserBuilder builder = AtlasUser.builder()
                  .findBy(atlasUser.getReference())
                  .active(false)
                  .with("ATTR_NAME", randomString)
                  .with("ATTR_EMAIL", randomString + "@anon.user")
                  .with("ATTR_FULLNAME", randomString)
                  .with("ATTR_IS_ANONYMIZED", true);
          if(removeAllGroupAssignmentsOnCleanup){
            builder.with("ATTR_GROUPS", Collections.emptyList());
          }

          // Unlike DISABLE, these updates use the overload that takes knownAttributes rather than
          // a timestamp.
          resultToReturn = atlasUserAdapter.update(builder.build(), knownAttributes);
        } else {
          if (removeAllGroupAssignmentsOnCleanup) {
            resultToReturn = atlasUserAdapter.update(AtlasUser.builder().findBy(atlasUser.getReference()).active(false).with("ATTR_GROUPS", Collections.emptyList()).build(),
                    knownAttributes);
          } else {
            resultToReturn = resultBuilder.operation(AtlasUserResult.Operation.NOT_MODIFIED).build();
          }
        }

        break;
      case NONE:
        if (removeAllGroupAssignmentsOnCleanup) {
          // The user's current active flag is written back unchanged, so only the group list
          // changes.
          resultToReturn = atlasUserAdapter.update(AtlasUser.builder().findBy(atlasUser.getReference()).active(atlasUser.isActive()).with("ATTR_GROUPS", Collections.emptyList()).build(),
                  knownAttributes);
        } else {
          resultToReturn = resultBuilder.operation(AtlasUserResult.Operation.NOT_MODIFIED).build();
        }
        break;
      default:
        throw new CleanupFunction.UnexpectedBehaviourException(behaviour);
    }
    return resultToReturn;
  }
  /**
   * The name counts as taken only when the read succeeds; any unsuccessful read lets the caller
   * use the name.
   */
  private boolean userWithUsernameExistsInAnyDirectory(String username) {
    AtlasUserResult readResult = atlasUserAdapter.readFirstUniqueUser(AtlasUserReference.create("ATTR_NAME", username, -3L), knownAttributes);
    return readResult.isSuccess();
  }


  public AtlasUserResult cleanupUser(AtlasUser atlasUser) {
    AtlasUserResultBuilder resultBuilder = AtlasUserResult.builder(atlasUser.getReference()).initialUser(atlasUser);
    return cleanupUser(atlasUser, resultBuilder, System.currentTimeMillis());
  }

  /**
   * Returns true exactly in the cases where cleanupUser would answer NOT_MODIFIED without calling
   * the adapter; DELETE falls to the default and always yields false.
   */
  protected boolean userIsAlreadyCleanedUp(AtlasUser atlasUser) {
    switch (this.behaviour){
      case DISABLE:
        return !removeAllGroupAssignmentsOnCleanup && !atlasUser.isActive();
      case ANONYMIZE_REVERSIBLE:
        return !removeAllGroupAssignmentsOnCleanup && atlasUser.get("ATTR_IS_ANONYMIZED").isPresent();
      case NONE:
        return !removeAllGroupAssignmentsOnCleanup;
      default:
        return false;
    }
  }
}
