/*
 * Serves the user-sync notifications over REST for system administrators: listing all
 * notifications, listing those of one context id, fetching one by context and message id, and
 * deleting one. Every handler first calls checkSysAdmin on the request, so a caller without the
 * privilege gets InsufficientUserPrivilegeException before NotificationService is reached. Lists
 * are wrapped in RestfulTableResultEntity, while a single notification is serialised with
 * JSONUtil.
 */
package de.priritor.usersync.rest;

import de.priritor.commons.util.JSONUtil;
import de.priritor.reconfigure.InsufficientUserPrivilegeException;
import de.priritor.reconfigure.PrivilegeChecker;
import de.priritor.reconfigure.api.RestfulTableResultEntity;
import de.priritor.usersync.api.Notification;
import de.priritor.usersync.api.NotificationService;

import javax.inject.Inject;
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

import org.springframework.stereotype.Component;

@Component
@Path("/usersync/notifications")
public class NotificationRestResource {
  /**
   * Sent only with the single-notification response, so that browsers and proxies neither keep nor
   * reuse a stored copy.
   */
  private static final CacheControl ccNoCache = CacheControl.valueOf("no-cache, no-store, must-revalidate");
  private final PrivilegeChecker privilegeChecker;
  private final NotificationService notificationService;

  @Inject
  public NotificationRestResource(PrivilegeChecker privilegeChecker, NotificationService notificationService) {
    this.privilegeChecker = privilegeChecker;
    this.notificationService = notificationService;
  }

  @GET
  @Produces(MediaType.APPLICATION_JSON)
  @Path("/")
  public Response getAllNotifications(@Context HttpServletRequest request) throws InsufficientUserPrivilegeException {
    // The privilege check comes before the service call, so a rejected request reads no data.
    privilegeChecker.checkSysAdmin(request);

    return new RestfulTableResultEntity(notificationService.getAll()).toResponse();
  }

  @GET
  @Produces(MediaType.APPLICATION_JSON)
  @Path("/{contextId}")
  public Response getNotificationsPerConnector(@PathParam("contextId") String contextId, @Context HttpServletRequest request)
      throws InsufficientUserPrivilegeException {
    privilegeChecker.checkSysAdmin(request);

    return new RestfulTableResultEntity(notificationService.getAll(contextId)).toResponse();
  }

  @GET
  @Produces(MediaType.APPLICATION_JSON)
  @Path("/{contextId}/{messageId}")
  public Response getNotification(@PathParam("contextId") String contextId,
                                  @PathParam("messageId") String messageId,
                                  @Context HttpServletRequest request)
      throws InsufficientUserPrivilegeException {
    privilegeChecker.checkSysAdmin(request);

    Notification notification = notificationService.get(contextId, messageId);
    // A null from the service means no notification exists for this context and message id pair,
    // which becomes a 404 with no body.
    if (notification == null) {
      return Response.status(Response.Status.NOT_FOUND).build();
    }
    return Response.ok(JSONUtil.asJson(notification)).cacheControl(ccNoCache).build();
  }

  @DELETE
  @Path("/{contextId}/{messageId}")
  public Response deleteNotification(@PathParam("contextId") String contextId,
                                     @PathParam("messageId") String messageId,
                                     @Context HttpServletRequest request)
      throws InsufficientUserPrivilegeException {
    privilegeChecker.checkSysAdmin(request);

    // Delete is carried out by acknowledging the notification, and the 204 is returned without
    // checking whether that notification existed.
    notificationService.ack(contextId, messageId);
    return Response.status(Response.Status.NO_CONTENT).build();
  }

}
