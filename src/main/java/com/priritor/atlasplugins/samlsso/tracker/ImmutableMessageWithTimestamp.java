/*
 * Immutable tracker log entry that holds a message, its epoch-millisecond timestamp and a severity
 * level. Jackson builds it through the annotated constructor. With field detection turned off, it
 * is serialized through its getters, which adds a derived UTC string. toString prefixes the
 * message with that same UTC string.
 */
package com.priritor.atlasplugins.samlsso.tracker;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.priritor.samlwrapper.api.tracker.MessageWithTimestamp;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Fields are not auto-detected, so the JSON properties come only from the public getters and the
 * creator.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE)
public class ImmutableMessageWithTimestamp implements MessageWithTimestamp {
	public static ImmutableMessageWithTimestamp create(String message, SAMLAuthenticationTracker.Level level) {
		return new ImmutableMessageWithTimestamp(message, System.currentTimeMillis(), level);
	}

	public static MessageWithTimestamp create(ImmutableMessageWithTimestamp other) {
		// A copy needs no defensive handling because all three fields are final.
		return new ImmutableMessageWithTimestamp(other.message, other.timestamp, other.level);
	}
	private final String message;
	private final long timestamp;
	private final SAMLAuthenticationTracker.Level level;

	@JsonCreator
	public ImmutableMessageWithTimestamp(@JsonProperty("message") String message, @JsonProperty("timestamp") long timestamp,
	                                     @JsonProperty("level") SAMLAuthenticationTracker.Level level) {
		this.message = message;
		this.timestamp = timestamp;
		this.level = level;
	}

	public String getMessage() {
		return message;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public SAMLAuthenticationTracker.Level getLevel() {
		return level;
	}

	public String getUTCString() {
		// A new formatter is made on each call because SimpleDateFormat is not thread-safe.
		// Timestamp 0 gives 1970-01-01T00:00:00.000+0000.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		return dateFormat.format(new Date(timestamp));
	}

	/**
	 * Accepts and ignores the value, so the UTC string is always derived from the timestamp and
	 * never stored.
	 */
	public void setUTCString(String utcString) {
		// Do nothing
	}

	@Override
	public String toString() {
		return getUTCString() + ": " + message;
	}
}
