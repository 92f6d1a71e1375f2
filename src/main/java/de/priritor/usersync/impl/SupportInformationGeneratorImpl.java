/*
 * Collects support information for connector configurations stored in Active Objects, either for
 * the newest configuration with one unique id or as one entry per stored configuration. Both
 * public methods read inside a transaction and pass each row to the private generate. That method
 * combines the stored configuration JSON, whether a connector factory is registered for the row's
 * class name, its last-updated value and the latest sync status for its unique id.
 */
package de.priritor.usersync.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import de.priritor.usersync.api.ConnectorFactoryRegistry;
import de.priritor.usersync.api.ConnectorSupportInformation;
import de.priritor.usersync.api.SupportInformationGenerator;
import de.priritor.usersync.api.SyncStatus;
import de.priritor.usersync.api.SyncStatusRepository;

import net.java.ao.Query;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@ExportAsService(SupportInformationGenerator.class)
public class SupportInformationGeneratorImpl implements SupportInformationGenerator {

	private final ActiveObjects ao;
	private final ConnectorFactoryRegistry connectorFactoryRegistry;
	private final SyncStatusRepository syncStatusRepository;

	@Autowired
	public SupportInformationGeneratorImpl(@ComponentImport ActiveObjects ao,
			SyncStatusRepository syncStatusRepository,
			ConnectorFactoryRegistry connectorFactoryRegistry) {
		this.ao = ao;
		this.connectorFactoryRegistry = connectorFactoryRegistry;
		this.syncStatusRepository = syncStatusRepository;
	}

	@Override
	@Nullable
	public ConnectorSupportInformation generate(String uniqueId, boolean sanitize) {
		// Returns null when no configuration has this unique id, matching the @Nullable contract.
		return ao.executeInTransaction(() -> {
			// Ordering by ID descending makes cfgs[0] the row with the highest id when several
			// share the unique id.
			AoConnectorConfiguration[] cfgs = ao.find(AoConnectorConfiguration.class, Query.select().where("UNIQUE_ID = ?", uniqueId).order("ID DESC"));
			return cfgs.length == 0 ? null : generate(cfgs[0], sanitize);
		});
	}

	@Override
	@Nonnull
	public List<ConnectorSupportInformation> generate(boolean sanitize) {
		return ao.executeInTransaction(() -> {
			// Every stored row is included, so several rows with the same unique id each produce
			// their own entry.
			AoConnectorConfiguration[] configs = ao.find(AoConnectorConfiguration.class);
			ArrayList<ConnectorSupportInformation> ret = new ArrayList<>(configs.length);
			for (AoConnectorConfiguration cfg : configs) {
				ret.add(generate(cfg, sanitize));
			}
			return ret;
		});
	}

	private ConnectorSupportInformation generate(AoConnectorConfiguration cfg, boolean sanitize) {
		String uniqueId = cfg.getUniqueId();
		// With sanitize set, the sanitized form of the configuration is used, and the flag is also
		// passed on so the result records which form it holds.
		String configJson = sanitize ? cfg.getSanitizedConfigurationString() : cfg.getConfigurationString();
		String className = cfg.getClassName();
		// True only if the registry has a factory for the stored class name at the time of the
		// call.
		boolean connectorAvailable = connectorFactoryRegistry.getConnectorFactory(className).isPresent();
		long lastUpdated = cfg.getLastUpdated();

		SyncStatus syncStatus = syncStatusRepository.getLast(uniqueId);
		return new ConnectorSupportInformation(uniqueId, configJson, sanitize, className, connectorAvailable, lastUpdated,
				syncStatus);
	}
}
