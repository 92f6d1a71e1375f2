/*
 * Stores sync status records in Active Objects tables and hands each one out as a
 * SyncStatusAoProxy built from the row id, the ao instance and the heartbeat sender. When this
 * plugin's own enable event arrives, it sets leftover RUNNING, CANCELLING or NEW statuses to DEAD,
 * once per instance. When the bean is destroyed, it sets this node's such statuses to CANCELLING.
 * Each query, insert and delete made here runs inside ao.executeInTransaction. Deleting a status
 * removes its result file, messages, user results and attributes before the row itself. Cleanup
 * removes finished statuses by age, or trims a connector's history to a count, and parallel
 * methods clean the legacy tables.
 */
package de.priritor.usersync.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import de.priritor.commons.task.api.Task;
import de.priritor.commons.util.StringUtil;
import de.priritor.usersync.api.SyncStatus;
import de.priritor.usersync.api.SyncStatusRepository;
import de.priritor.usersync.heartbeat.HeartbeatSender;
import de.priritor.usersync.impl.legacy.AoAtlasUserResult;
import de.priritor.usersync.impl.legacy.LegacyAoSyncStatus;
import de.priritor.usersync.impl.legacy.LegacyAoSyncStatusMessage;
import de.priritor.usersync.util.UserSyncPluginProperties;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Named;

import net.java.ao.DBParam;
import net.java.ao.Query;
import net.java.ao.RawEntity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;

@Named("syncStatusRepository")
@ExportAsService
public class SyncStatusRepositoryImpl implements SyncStatusRepository, DisposableBean {
	
	private static final Logger logger = LoggerFactory.getLogger(SyncStatusRepositoryImpl.class);
	
	/**
	 * Placeholder connector id written into newly created sync status rows
	 */
	private static final int DUMMY_CONNECTOR_ID = 0;
	private final ActiveObjects ao;
	private final ClusterNodeInformation clusterInformation;
	private final EventPublisher eventPublisher;
	private final HeartbeatSender heartbeatSender;
	/**
	 * Guards the startup dead-marking so that compareAndSet lets only the first matching enable
	 * event run it.
	 */
	private final AtomicBoolean initialized = new AtomicBoolean( false );
	/**
	 * Shared filter by connector UID with one bound parameter, used by the connector-scoped
	 * queries.
	 */
	private static final String WHERE_CONN_UID = "CONN_UID = ?";
	
	@Inject
	public SyncStatusRepositoryImpl( @ComponentImport final ActiveObjects ao, @ComponentImport final EventPublisher eventPublisher, final ClusterNodeInformation clusterInformation,
			final HeartbeatSender heartbeatSender ) {
		this.ao = ao;
		this.heartbeatSender = heartbeatSender;
		this.eventPublisher = eventPublisher;
		// Registration happens in the constructor so the enable listener can receive events; it is
		// undone in the listener itself and in destroy.
		eventPublisher.register( this );
		this.clusterInformation = clusterInformation;
	}
	
	/**
	 * Receives enable events for every plugin but acts only when the key matches the "pluginkey"
	 * property. It unregisters first so later enable events no longer reach it. A repeated match
	 * only logs a warning instead of marking again.
	 */
	@EventListener
	public void checkForSyncStatusToBeMarkedDead( final PluginEnabledEvent pluginEnabledEvent ) {
		if( Objects.equals( UserSyncPluginProperties.get( "pluginkey" ), pluginEnabledEvent.getPlugin().getKey() ) ) {
			eventPublisher.unregister( this );
			if( initialized.compareAndSet( false, true ) ) {
				logger.debug( "Checking for SyncStatus to be marked DEAD" );
				markSyncsAsDeadIfNeeded();
			} else {
				logger.warn( "Already initialized, this method should have been called only once" );
			}
		}
	}
	
	@Override
	public void markSyncsAsDeadIfNeeded() {
		final Set<String> allNodeIds = clusterInformation.getAllNodeIds();
		for( final SyncStatus syncStatus : getRunningOrNew() ) {
			// syncs of other nodes are only dead if that node is no longer part of the cluster
			if( !syncStatus.getClusterNode().equals( clusterInformation.getNodeId() ) ) {
				if( !allNodeIds.contains( syncStatus.getClusterNode() ) ) {
					syncStatus.setStatus( Task.Status.DEAD );
					logger.warn( "SyncStatus {} from connector {} was marked as RUNNING or NEW  on this node {} on startup, setting status to DEAD", syncStatus.getId(),
							syncStatus.getConnectorUID(), syncStatus.getClusterNode() );
				}
			} else {
				syncStatus.setStatus( Task.Status.DEAD );
				logger.warn( "SyncStatus {} from connector {} was marked as RUNNING or NEW  on this node {} on startup, setting status to DEAD", syncStatus.getId(),
						syncStatus.getConnectorUID(), syncStatus.getClusterNode() );
			}
		}
	}
	
	@Override
	public void destroy() {
		eventPublisher.unregister( this );
		logger.debug( "Cancelling running or new SyncStatus" );
		for( final SyncStatus syncStatus : getRunningOrNew() ) {
			if( syncStatus.getClusterNode().equals( clusterInformation.getNodeId() ) ) {
				syncStatus.setStatus( Task.Status.CANCELLING );
				logger.warn( "Cancelling SyncStatus {} from connector {} on this node {}", syncStatus.getId(), syncStatus.getConnectorUID(), syncStatus.getClusterNode() );
			}
		}
	}
	
	@Override
	public SyncStatusAoProxy create( final String connectorUID ) {
		// Uses the current node's id as the owner of the new status.
		return create( connectorUID, clusterInformation.getNodeId() );
	}
	
	@Override
	public SyncStatusAoProxy create( final String connectorUID, @Nonnull final String nodeId ) {
		if( logger.isDebugEnabled() ) {
			logger.debug( "Creating new SyncStatus for connector {}", StringUtil.sanitize( connectorUID ) );
		}
		// One insert sets STATUS NEW, RESULT PENDING, the placeholder connector id, the owning
		// node, and the same millisecond timestamp as both created and last modified time. The
		// returned proxy keeps only the new id.
		return ao.executeInTransaction( () -> {
			final long now = new Date().getTime();
			final AoSyncStatus aoSyncStatus = ao.create( AoSyncStatus.class, new DBParam( "STATUS", Task.Status.NEW.toString() ),
					new DBParam( "CONN_UID", connectorUID ), new DBParam( "CONNECTOR_ID", DUMMY_CONNECTOR_ID ),
					new DBParam( "CREATED_TIME", now ), new DBParam( "LAST_MODIFIED_TIME", now ), new DBParam( "CLUSTER_NODE", nodeId ),
					new DBParam( "RESULT", SyncStatus.Result.PENDING.toString() ) );
			return new SyncStatusAoProxy( ao, aoSyncStatus.getID(), heartbeatSender );
		} );
	}
	
	@Override
	public SyncStatusAoProxy create( final String connectorUID, final boolean simulate, final boolean scheduled ) {
		// The inner create commits the status row in its own transaction before the attributes
		// row, keyed by that status id, is inserted in a second one.
		final SyncStatusAoProxy syncStatus = create( connectorUID );
		ao.executeInTransaction( () -> ao.create( AoSyncStatusAttributes.class, new DBParam( "SYNC_STATUS_ID", syncStatus.getId() ),
				new DBParam( "SIMULATE", simulate ), new DBParam( "SCHEDULED", scheduled ) ) );
		return syncStatus;
	}
	
	@Override
	public Optional<SyncStatusAoProxy> get( final int id ) {
		// An unknown id yields an empty Optional rather than null.
		final AoSyncStatus syncStatus = ao.executeInTransaction( () -> ao.get( AoSyncStatus.class, id ) );
		if( syncStatus == null ) {
			return Optional.empty();
		} else {
			return Optional.of( new SyncStatusAoProxy( ao, syncStatus.getID(), heartbeatSender ) );
		}
	}
	
	@Override
	@Nullable
	public SyncStatusAoProxy getLast( final String connectorUID ) {
		// Sorting by ID descending with limit 1 picks the row with the highest ID for the
		// connector; null is returned when the connector has none.
		final AoSyncStatus[] aoSyncStatus = ao.executeInTransaction( () -> ao.find( AoSyncStatus.class,
				Query.select().where( WHERE_CONN_UID, connectorUID ).order( "ID DESC" ).limit( 1 ) ) );
		if( aoSyncStatus.length < 1 ) {
			return null;
		} else {
			return new SyncStatusAoProxy( ao, aoSyncStatus[0].getID(), heartbeatSender );
		}
	}
	
	@Override
	public List<SyncStatusAoProxy> getAll() {
		return ao.executeInTransaction( () -> Arrays.stream( ao.find( AoSyncStatus.class ) ).map( aoSyncStatus -> new SyncStatusAoProxy( ao, aoSyncStatus.getID(), heartbeatSender ) ).collect( Collectors.toList() ) );
	}
	
	@Override
	public List<SyncStatusAoProxy> getAllForConnector( final String connectorUID, final int offset, final int count ) {
		// A negative count means no limit, through Integer.MAX_VALUE. Rows come highest ID first.
		// Example: offset 10 and count 5 give the 11th to 15th highest IDs.
		final int effectiveCount = count < 0 ? Integer.MAX_VALUE : count;
		return ao.executeInTransaction( () -> Arrays.stream( ao.find( AoSyncStatus.class,
				Query.select().where( WHERE_CONN_UID, connectorUID ).limit( effectiveCount ).offset( offset ).order( "ID DESC" ) ) )
				.map( aoSyncStatus -> new SyncStatusAoProxy( ao, aoSyncStatus.getID(), heartbeatSender ) ).collect( Collectors.toList() ) );
	}
	
	@Override
	public int countForConnector( final String connectorUID ) {
		return ao.executeInTransaction( () -> ao.count( AoSyncStatus.class, Query.select().where( WHERE_CONN_UID, connectorUID ) ) );
	}
	
	@Override
	public List<SyncStatus> getRunningOrNew() {
		return ao.executeInTransaction( () -> {
			// A raw where clause matches exactly these three status strings.
			final AoSyncStatus[] withRunningStatus = ao.find( AoSyncStatus.class, " STATUS = 'RUNNING' OR STATUS = 'CANCELLING' OR STATUS = 'NEW' " );
			return Arrays.stream( withRunningStatus ).map( aoStatus -> new SyncStatusAoProxy( ao, aoStatus.getID(), heartbeatSender ) ).collect( Collectors.toList() );
		} );
	}
	
	@Override
	public boolean isRunning( final String connectorUID ) {
		return ao.executeInTransaction( () -> {
			// Only RUNNING or CANCELLING count as running, so a connector whose only status is NEW
			// reports false.
			final AoSyncStatus[] runningStatus = ao.find( AoSyncStatus.class, "CONN_UID = ? AND ( STATUS = 'RUNNING' OR STATUS = 'CANCELLING' ) ", connectorUID );
			if( runningStatus.length == 0 ) {
				return false;
			}
			return true;
		} );
	}
	
	@Override
	public boolean delete( final int id ) {
		// Returns false without deleting anything when no row has this id. Otherwise the full
		// cascade in delete(AoSyncStatus) runs inside this transaction.
		return ao.executeInTransaction( () -> {
			final AoSyncStatus status = ao.get( AoSyncStatus.class, id );
			if( status != null ) {
				delete( status );
				return true;
			}
			return false;
		} );
	}
	
	@Override
	public int cleanup( final long olderThanInSeconds ) {
		return ao.executeInTransaction( () -> {
			// The cutoff is in epoch milliseconds. Example: 86400 seconds gives now minus
			// 86,400,000 ms, so only DONE, DEAD or CANCELLED rows last modified over a day ago are
			// deleted.
			final long olderThan = new Date().getTime() - olderThanInSeconds * 1000;
			
			final AoSyncStatus[] statusToDelete = ao.find( AoSyncStatus.class, "LAST_MODIFIED_TIME < ? AND "
					+ "(STATUS = 'DONE' OR STATUS = 'DEAD' OR STATUS = 'CANCELLED' ) ", olderThan );
			
			int count = 0;
			for( final AoSyncStatus status : statusToDelete ) {
				delete( status );
				count++;
			}
			
			return count;
		} );
	}
	
	@Override
	public int cleanup( final String connectorUID, final int resultsToKeep ) {
		return ao.executeInTransaction( () -> {
			// Ascending ID order puts the lowest IDs first, so the loop removes the first length
			// minus resultsToKeep rows whatever their status. Example: 12 rows and keep 10 delete
			// the two lowest IDs and return 2.
			final AoSyncStatus[] statusForConnector = ao.find( AoSyncStatus.class,
					Query.select().where( WHERE_CONN_UID, connectorUID ).order( "ID ASC" ) );
			
			if( statusForConnector.length > resultsToKeep ) {
				final int toBeDeleted = statusForConnector.length - resultsToKeep;
				logger.debug( "Deleting {} old results for Connector {}", toBeDeleted, connectorUID );
				
				for( int i = 0; i < toBeDeleted; i++ ) {
					delete( statusForConnector[i] );
				}
				
				return toBeDeleted;
			}
			logger.debug( "No old results to delete for Connector {}", connectorUID );
			return 0;
		} );
	}
	
	/**
	 * Dependent data goes first and the status row last, so no message, user result or attribute
	 * row keeps pointing at a removed status. A missing file is ignored by deleteIfExists, and an
	 * IOException is only logged, so the database rows are still deleted. The file removal is not
	 * part of the database transaction.
	 */
	private void delete( final AoSyncStatus aoSyncStatus ) {
		ao.executeInTransaction( () -> {
			final String resultFilePath = aoSyncStatus.getResultFilePath();
			if( resultFilePath != null ) {
				final Path path = Paths.get( resultFilePath );
				try {
					Files.deleteIfExists( path );
				} catch( final IOException e ) {
					logger.warn( "Deleting result-file {} for status {} failed", path, aoSyncStatus.getID(), e );
				}
			}
			// delete all linked messages
			for( final AoSyncStatusMessage msg : aoSyncStatus.getAoSyncStatusMessages() ) {
				ao.delete( msg );
			}
			ao.deleteWithSQL( AoSyncUserResult.class, "SYNC_STATUS_ID = ?", aoSyncStatus.getID() );
			ao.deleteWithSQL( AoSyncStatusAttributes.class, "SYNC_STATUS_ID = ?", aoSyncStatus.getID() );
			// now delete the status itself
			ao.delete( aoSyncStatus );
			return null;
		} );
	}
	
	@Override
	public int cleanupLegacy( final long olderThanInSeconds ) {
		return ao.executeInTransaction( () -> {
			final long olderThan = new Date().getTime() - olderThanInSeconds * 1000;
			
			final LegacyAoSyncStatus[] statusToDelete = ao.find( LegacyAoSyncStatus.class, "LAST_MODIFIED_TIME < ? " + "AND "
					+ "(STATUS = 'DONE' OR STATUS = 'DEAD' OR STATUS = 'CANCELLED' ) ", olderThan );
			
			int count = 0;
			for( final LegacyAoSyncStatus status : statusToDelete ) {
				deleteLegacy( status );
				count++;
			}
			
			return count;
		} );
	}
	
	/**
	 * Legacy rows have no result file, so only messages, AoAtlasUserResult rows and then the
	 * status row are removed.
	 */
	private void deleteLegacy( final LegacyAoSyncStatus legacyAoSyncStatus ) {
		ao.executeInTransaction( () -> {
			// delete all linked messages
			for( final LegacyAoSyncStatusMessage msg : legacyAoSyncStatus.getAoSyncStatusMessages() ) {
				ao.delete( msg );
			}
			// delete all linked results
			ao.deleteWithSQL( AoAtlasUserResult.class, "SYNC_STATUS_ID = ?", legacyAoSyncStatus.getID() );
			// finally delete the status itself
			ao.delete( legacyAoSyncStatus );
			return null;
		} );
	}

	@Override
	public int countSyncUserResults() {
		return ao.executeInTransaction( () -> ao.count( AoSyncUserResult.class ) );
	}

	@Override
	public int countLegacySyncStatus() {
		return ao.executeInTransaction( () -> ao.count( LegacyAoSyncStatus.class ) );
	}
}
