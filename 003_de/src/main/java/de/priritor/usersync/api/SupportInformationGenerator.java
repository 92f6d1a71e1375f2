/*
 * Builds support snapshots for all connectors or for one connector by id. Anonymizing is optional,
 * and the single form may return null.
 */
package de.priritor.usersync.api;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public interface SupportInformationGenerator {

    @Nonnull List<ConnectorSupportInformation> generate(boolean anonymize);

    @Nullable ConnectorSupportInformation generate(int connectorId, boolean anonymize);

}
