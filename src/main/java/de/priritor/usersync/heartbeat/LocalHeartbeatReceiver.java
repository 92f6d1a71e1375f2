/*
 * Keeps the newest heartbeat timestamp for each sync status id in a concurrent map. Subclasses
 * fill it from cluster messages, and LocalHeartbeatSender calls addHeartbeat on its injected
 * receiver. splitMessage turns the "id:timestamp" text into an IdAndTimestamp, getLastHeartbeat
 * reads the map, and cleanup drops stale entries.
 */
package de.priritor.usersync.heartbeat;

import com.atlassian.plugin.spring.scanner.annotation.component.BambooComponent;
import com.atlassian.plugin.spring.scanner.annotation.component.FecruComponent;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wait for heartbeat messages. Keeps the latest heartbeats received. Cleans each entry
 * after MAX_AGE is elapsed.
 */
@BambooComponent
@FecruComponent
public class LocalHeartbeatReceiver implements HeartbeatReceiver {
	private static final Logger logger = LoggerFactory.getLogger(LocalHeartbeatReceiver.class);
	/**
	 * Key is {@link SyncStatus#getId()}, Value is the timestamp of the heartbeat
	 */
	private final Map<Integer, Long> lastHeartbeat = new ConcurrentHashMap<>();
	/**
	 * 600,000 ms, which is ten minutes.
	 */
	private static final long MAX_AGE = 1000 * 60 * 10;

	@Nullable
	public static IdAndTimestamp splitMessage(@Nonnull String message) {
		// split drops trailing empty parts, so "42:" gives one part and "1:2:3" gives three, and
		// both return null; "42:1000" yields id 42 and timestamp 1000.
		String[] parts = message.split(":");
		if (parts.length != 2) {
			logger.warn("Unexpected message format: {}", message);
			return null;
		}
		String syncStatusIdString = parts[0];
		String timestampString = parts[1];
		try {
			long timestamp = Long.parseLong(timestampString);
			int syncStatusId = Integer.parseInt(syncStatusIdString);
			return new IdAndTimestamp(syncStatusId, timestamp);
		} catch (NumberFormatException e) {
			logger.warn("Invalid timestamp format: {}", timestampString);
			return null;
		}
	}

	@Override
	public void addHeartbeat(int syncStatusId, long timestamp) {
		logger.trace("Received Heartbeat: GOOSE! {}:{}", syncStatusId, timestamp);
		Long existing = lastHeartbeat.get(syncStatusId);
		// Keeps the newest value: an older or equal timestamp leaves the stored entry unchanged.
		if (existing == null || existing < timestamp) {
			lastHeartbeat.put(syncStatusId, timestamp);
		}
	}

	@Override
	public long getLastHeartbeat(int syncStatusId) {
		Long lastTimestamp = lastHeartbeat.get(syncStatusId);
		// -1 means no heartbeat is stored for this id, either because none arrived or because
		// cleanup removed it.
		return lastTimestamp == null ? -1 : lastTimestamp;
	}

	@Override
	public void cleanup() {
		final long now = System.currentTimeMillis();
		// An entry is removed once now minus its timestamp exceeds MAX_AGE; stored at 1,000 with
		// now at 700,000 gives 699,000 > 600,000, so it is removed.
		lastHeartbeat.keySet().removeIf(key -> now - lastHeartbeat.get(key) > MAX_AGE);
	}

	public static class IdAndTimestamp {
		private final int id;
		private final long timestamp;

		public IdAndTimestamp(int id, long timestamp) {
			this.id = id;
			this.timestamp = timestamp;
		}

		public int getId() {
			return id;
		}

		public long getTimestamp() {
			return timestamp;
		}
	}
}
