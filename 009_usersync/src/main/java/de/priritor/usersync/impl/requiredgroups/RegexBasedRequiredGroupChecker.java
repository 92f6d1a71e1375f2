/*
 * Decides whether a connector group is required by matching its name against a list of regular
 * expressions. Each expression is validated once, when the checker is built. A group without a
 * name is logged and treated as not required.
 */
package de.priritor.usersync.impl.requiredgroups;

import de.priritor.commons.util.CollectionUtil;
import de.priritor.commons.util.JSONUtil;
import de.priritor.usersync.api.ConnectorGroup;
import de.priritor.usersync.api.RequiredGroupChecker;

import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RegexBasedRequiredGroupChecker implements RequiredGroupChecker
{
    private static final Logger logger = LoggerFactory.getLogger(RegexBasedRequiredGroupChecker.class);

    private final List<String> requiredConnectorGroups;

    public RegexBasedRequiredGroupChecker(@Nonnull List<String> requiredConnectorGroups) {
        // Compiling each pattern up front makes a bad expression fail at construction rather than
        // on the first check. The compiled Pattern is discarded, and an empty list is accepted.
        requiredConnectorGroups.forEach(requiredConnectorGroup -> {
            try {
                Pattern.compile(requiredConnectorGroup);
            }
            catch (PatternSyntaxException exception) {
                throw new RuntimeException("Invalid regex pattern for required group", exception);
            }
        });

        // Keeps the caller's list reference, so entries added to that list later are never
        // validated.
        this.requiredConnectorGroups = requiredConnectorGroups;
    }

    @Override
    public boolean isRequiredGroup(ConnectorGroup connectorGroup) throws RequiredGroupCheckFailedException {
        if (connectorGroup.getName() == null) {
            // The level check skips JSON serialization of the attributes when warnings are off.
            if (logger.isWarnEnabled()) {
                logger.warn("Required group has no attribute name: {}", JSONUtil.asJson(connectorGroup.getGroupAttributes()));
            }
            return false;
        }
        return CollectionUtil.matchesAny(connectorGroup.getName(), requiredConnectorGroups);
    }

}
