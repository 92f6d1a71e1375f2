/*
 * Mutable holder for one cron expression string, bound through its public field.
 */
package de.priritor.usersync.rest.entities;

public class CronExpressionEntity {
	public String cron;
}
