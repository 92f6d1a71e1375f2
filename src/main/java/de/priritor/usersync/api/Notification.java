package de.priritor.usersync.api;

import de.priritor.usersync.impl.NotificationImpl;

import java.util.Comparator;
import java.util.UUID;

import javax.annotation.Nonnull;

/**
 * A message shown to users, grouped by a message id and linked to another entity by a context id.
 */
public interface Notification {

	/**
	 * Prepended to the connector uid, so a connector "abc" gets the context id "CONabc".
	 */
	public static final String ID_PREFIX_CONNECTOR = "CON";

	/**
	 * @param messageId provide an id so only one message of the same type is displayed.
	 */
	static Notification createForConnector(
			@Nonnull String message,
			@Nonnull Notification.Level level,
			@Nonnull String messageId, 
			String connectorUID){
		return new NotificationImpl(
				message,
				level,
				messageId,
				ID_PREFIX_CONNECTOR + connectorUID
				);
	}
	
	/**
	 * Uses a random message id, so each call creates a separate message instead of replacing an
	 * earlier one of the same type.
	 */
	static Notification createForConnector(
			@Nonnull String message,
			@Nonnull Notification.Level level,
			String connectorUID){
		return new NotificationImpl(
				message,
				level,
				generateMessageId(),
				ID_PREFIX_CONNECTOR + connectorUID
				);
	}
	
	public static String generateMessageId(){
		return UUID.randomUUID().toString();
	}

	String getMessage();
	Level getLevel();
	String getMessageId();
	/** 
	 * Identifies relations between this notification/message and some other entity. 
	 * Prefix should match other constants in this interface, like {@link Notification#ID_PREFIX_CONNECTOR}
	 */
	String getContextId();
	
	long getCreatedAt();

	public enum Level {
		INFO,
		WARNING,
		ERROR
	}

	/**
	 * Provides a value which can be used directly within HTML
	 */
	default String getAppearance(){
		// Any level without its own case is shown as "info".
		switch (getLevel()) {
			case WARNING:
				return "warning";
			case ERROR:
				return "error";
			case INFO:
			default:
				return "info";
		}
	}

	/**
	 * Shared instance; the comparator holds no state.
	 */
	public static NotificationComparator COMPARATOR = new NotificationComparator();

	/**
	 * Orders notifications newest first
	 */
	public static class NotificationComparator implements Comparator<Notification>{

		@Override
		public int compare(Notification o1, Notification o2) {
			// Arguments are swapped to sort newest first; Long.compare avoids the overflow that
			// subtracting timestamps could cause.
			return Long.compare(o2.getCreatedAt(),o1.getCreatedAt());
		}
	}
	
}
