/*
 * Result of looking up one user: a status that is never null and an AtlasUserResult that may be
 * null.
 */
package de.priritor.usersync.external.api.model;

import de.priritor.atlasuser.api.user.AtlasUserResult;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public interface ExternalSyncSingleUserResult {

	/**
	 * The code here does not tie a null value to any particular status.
	 */
	@Nullable
	AtlasUserResult getAtlasUserResult();

	/**
	 * @return {@link Status}
	 */
	@Nonnull
	Status getStatus();

	enum Status {
		FOUND,
		NOT_FOUND,
		NOT_UNIQUE,
		FILTERED,
		FAILED,
		PREFILTERED,
		/**
		 * Other Return code. Possibly indicates failure
		 */
		OTHER,
	}

}
