/*
 * Exposes the user-sync notifications over REST under /usersync/notifications, letting a system
 * administrator list them all, list those of one context, fetch one, or acknowledge (delete) one.
 * Every handler first calls PrivilegeChecker.checkSysAdmin with the servlet request, so a failed
 * check raises InsufficientUserPrivilegeException before NotificationService is queried or
 * changed. List results are wrapped in RestfulTableResultEntity, while the single lookup is
 * serialised by hand with JSONUtil.
 */
package de.priritor.usersync.rest;

import de.priritor.commons.util.JSONUtil;
import de.priritor.reconfigure.InsufficientUserPrivilegeException;
import de.priritor.reconfigure.PrivilegeChecker;
import de.priritor.reconfigure.api.RestfulTableResultEntity;
import de.priritor.usersync.api.Notification;
import de.priritor.usersync.api.NotificationService;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.CacheControl;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Path("/usersync/notifications")
public class NotificationRestResource
{

	/**
	 * Shared by all requests and applied only to the single-notification response; the list
	 * responses leave caching to RestfulTableResultEntity.toResponse.
	 */
	private final static CacheControl ccNoCache = CacheControl.valueOf( "no-cache, no-store, must-revalidate" );

	private final PrivilegeChecker privilegeChecker;

	private final NotificationService notificationService;

	@Autowired
	public NotificationRestResource( final PrivilegeChecker privilegeChecker, final NotificationService notificationService )
	{
		this.privilegeChecker = privilegeChecker;
		this.notificationService = notificationService;
	}

	@GET
	@Produces(MediaType.APPLICATION_JSON)
	@Path("/")
	public Response getAllNotifications( @Context HttpServletRequest request ) throws InsufficientUserPrivilegeException
	{
		// The privilege check must stay ahead of the service call so that unauthorised callers
		// never reach notification data.
		this.privilegeChecker.checkSysAdmin( request );
		return new RestfulTableResultEntity<>( this.notificationService.getAll() ).toResponse();
	}

	@GET
	@Produces(MediaType.APPLICATION_JSON)
	@Path("/{contextId}")
	public Response getNotificationsPerConnector( @PathParam("contextId") String contextId,
			@Context HttpServletRequest request ) throws InsufficientUserPrivilegeException
	{
		this.privilegeChecker.checkSysAdmin( request );
		// The contextId path segment is passed to the service unchanged; the result is the same
		// table format as the unfiltered list.
		return new RestfulTableResultEntity<>( this.notificationService.getAll( contextId ) ).toResponse();
	}

	@GET
	@Produces(MediaType.APPLICATION_JSON)
	@Path("/{contextId}/{messageId}")
	public Response getNotification( @PathParam("contextId") String contextId, @PathParam("messageId") String messageId,
			@Context HttpServletRequest request ) throws InsufficientUserPrivilegeException
	{
		this.privilegeChecker.checkSysAdmin( request );
		final Notification notification = this.notificationService.get( contextId, messageId );
		// A null from the service becomes an empty 404, so GET /ctx/unknown yields NOT_FOUND
		// rather than a JSON null body.
		if ( notification == null )
		{
			return Response.status( Response.Status.NOT_FOUND ).build();
		}
		return Response.ok( JSONUtil.asJson(notification) ).cacheControl( ccNoCache ).build();
	}

	@DELETE
	@Path("/{contextId}/{messageId}")
	public Response deleteNotification( @PathParam("contextId") String contextId, @PathParam("messageId") String messageId,
			@Context HttpServletRequest request ) throws InsufficientUserPrivilegeException
	{
		this.privilegeChecker.checkSysAdmin( request );
		// Deleting maps to acknowledging the notification; once ack returns normally the handler
		// answers 204 with no body.
		this.notificationService.ack( contextId, messageId );
		return Response.status( Response.Status.NO_CONTENT ).build();
	}
}
