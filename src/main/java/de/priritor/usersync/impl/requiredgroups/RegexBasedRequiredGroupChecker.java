/*
 * Decides whether a connector group is required by matching its name against a list of regular
 * expressions. The patterns are compiled once in the constructor only to reject malformed ones
 * early, and isRequiredGroup then passes the group name and the raw pattern strings to
 * CollectionUtil.matchesAny.
 */
package de.priritor.usersync.impl.requiredgroups;

import de.priritor.commons.util.CollectionUtil;
import de.priritor.usersync.api.ConnectorGroup;
import de.priritor.usersync.api.RequiredGroupChecker;

import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.annotation.Nonnull;

public class RegexBasedRequiredGroupChecker implements LocalRequiredGroupChecker
{

	private final List<String> requiredConnectorGroups;

	public RegexBasedRequiredGroupChecker( @Nonnull final List<String> requiredConnectorGroups )
	{
		// Compiling each entry makes a bad pattern fail construction with a RuntimeException that
		// wraps the PatternSyntaxException; the compiled Pattern objects are discarded.
		requiredConnectorGroups.forEach( requiredConnectorGroup -> {
			try
			{
				Pattern.compile( requiredConnectorGroup );
			}
			catch ( final PatternSyntaxException exception )
			{
				throw new RuntimeException( "Invalid regex pattern for required group", exception );
			}
		} );
		// The list is kept by reference, so later changes by the caller bypass the syntax check
		// above.
		this.requiredConnectorGroups = requiredConnectorGroups;
	}

	@Override
	public boolean isRequiredGroup( final ConnectorGroup connectorGroup ) throws RequiredGroupCheckFailedException
	{
		// The strings, not compiled patterns, are handed on, so matching semantics depend entirely
		// on CollectionUtil.matchesAny.
		return CollectionUtil.matchesAny( connectorGroup.getName(), requiredConnectorGroups );
	}
}
