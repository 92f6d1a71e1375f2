/*
 * Runs scheduled user syncs. The constructor registers this instance with the SchedulerService
 * under a key made from the class name, and the scheduler then calls runJob with the job's
 * parameters. runJob requires an Integer CONNECTOR_ID, takes an Integer SYNCSTATUS_ID or creates a
 * new status when that is absent, and passes both to UserSyncService.sync. Bad parameters and
 * exceptions thrown by the sync come back as failed responses rather than being thrown.
 */
package de.priritor.usersync.impl;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.config.JobRunnerKey;

import de.priritor.usersync.api.SyncStatusRepository;
import de.priritor.usersync.api.UserSyncService;

import java.io.Serializable;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Named;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Named("syncJobRunner")
public class SyncJobRunner implements JobRunner {
	private static final Logger logger = LoggerFactory.getLogger(SyncJobRunner.class);
	/**
	 * Jobs must be scheduled with this key for the scheduler to route them to this runner.
	 */
	static final JobRunnerKey JOB_RUNNER_KEY = JobRunnerKey.of(SyncJobRunner.class.getCanonicalName());

	private final UserSyncService userSyncService;
	private final SyncStatusRepository syncStatusRepository;

	@Inject
	public SyncJobRunner(UserSyncService userSyncService, SyncStatusRepository syncStatusRepository,
			@ComponentImport SchedulerService schedulerService) {
		this.userSyncService = userSyncService;
		this.syncStatusRepository = syncStatusRepository;

		schedulerService.registerJobRunner(JOB_RUNNER_KEY, this);
	}

	@Nullable
	@Override
	@SuppressWarnings("REC_CATCH_EXCEPTION") // FindBugs issue
	public JobRunnerResponse runJob(@Nonnull JobRunnerRequest jobRunnerRequest) {
		Map<String, Serializable> parameterMap = jobRunnerRequest.getJobConfig().getParameters();

		Serializable connectorIdSerializable = parameterMap.get("CONNECTOR_ID");
		if (connectorIdSerializable == null) {
			return JobRunnerResponse.failed("No Connector-ID found");
		}
		// A value of any other type, such as a Long or a String, fails the job instead of being
		// converted.
		if (!(connectorIdSerializable instanceof Integer)) {
			return JobRunnerResponse.failed(
					"Connector-ID " + connectorIdSerializable + " is no Integer");
		}
		int connectorId = (Integer) connectorIdSerializable;

		int syncStatusId;
		Serializable syncStatusIdSerializable = parameterMap.get("SYNCSTATUS_ID");
		if (syncStatusIdSerializable == null) {
			// no status given: start a fresh one for this run
			syncStatusId = syncStatusRepository.create(connectorId).getId();
		} else if (!(syncStatusIdSerializable instanceof Integer)) {
			return JobRunnerResponse.failed("SyncStatus-ID " + syncStatusIdSerializable
					+ " is no Integer");
		} else {
			syncStatusId = (Integer) syncStatusIdSerializable;
		}

		// Any exception from the sync is logged and its message put into the failed response.
		// Creating the status above lies outside this try, so a failure there is not caught here.
		try {
			userSyncService.sync(connectorId, syncStatusId);
		} catch (Exception e) {
			logger.warn("Starting scheduled UserSync failed", e);
			return JobRunnerResponse.failed("Sync failed: " + e.getMessage());
		}

		return JobRunnerResponse.success();
	}
}
