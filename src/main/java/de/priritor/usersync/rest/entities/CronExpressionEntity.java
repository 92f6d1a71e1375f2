/*
 * Request body that carries a cron expression as plain text, without any validation.
 */
package de.priritor.usersync.rest.entities;

public class CronExpressionEntity
{
    public String cron;
}
