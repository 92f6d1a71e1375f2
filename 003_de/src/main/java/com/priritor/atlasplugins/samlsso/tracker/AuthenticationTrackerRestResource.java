/*
 * JAX-RS resource under /tracker that lets a system administrator create a tracker, fetch one by
 * id, page through a filtered list, or delete all trackers. Every endpoint first calls
 * checkSysAdmin, which throws InsufficientUserPrivilegeException before any repository access.
 * Trackers and responses are turned into JSON with Utils.asJson, and most responses carry the
 * no-cache control from Utils. The list endpoint turns the minute-based time filters into absolute
 * milliseconds, asks the repository for the total match count, and then fetches one page ordered
 * by creation date.
 */
package com.priritor.atlasplugins.samlsso.tracker;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.priritor.atlasplugins.samlsso.Utils;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTrackerRepository;

import de.priritor.reconfigure.InsufficientUserPrivilegeException;
import de.priritor.reconfigure.PrivilegeChecker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Path("/tracker")
public class AuthenticationTrackerRestResource  {

	private final AuthenticationTrackerRepository repository;
	private final PrivilegeChecker privilegeChecker;

	@Autowired
	public AuthenticationTrackerRestResource(AuthenticationTrackerRepository repository, PrivilegeChecker privilegeChecker) {
		this.repository = repository;
		this.privilegeChecker = privilegeChecker;
	}

	@POST
	@Produces({MediaType.APPLICATION_JSON})
	public Response createTracker(@Context HttpServletRequest request) throws InsufficientUserPrivilegeException, JsonProcessingException {

		privilegeChecker.checkSysAdmin(request);
		// The repository result is cast, so create() must return an AuthenticationTracker or a
		// ClassCastException escapes.
		final AuthenticationTracker tracker = (AuthenticationTracker) repository.create();
		return Response.ok(Utils.asJson(tracker)).cacheControl(Utils.ccNoCache).build();
	}

	@GET
	@Produces({MediaType.APPLICATION_JSON})
	@Path("/{id}")
	public Response getTracker(@PathParam("id") String id, @Context HttpServletRequest request) throws InsufficientUserPrivilegeException, JsonProcessingException {
		privilegeChecker.checkSysAdmin(request);

		// The id is upper-cased before lookup, so a request for ab12 queries the repository for
		// AB12.
		id = id.toUpperCase();
		if(repository.has(id)) {
			final AuthenticationTracker tracker = (AuthenticationTracker) repository.get(id, false);
			return Response.ok().entity(Utils.asJson(tracker)).cacheControl(Utils.ccNoCache).build();
		} else {
			// An unknown id gives a 404 with no body rather than an exception.
			return Response.status(Response.Status.NOT_FOUND).cacheControl(Utils.ccNoCache).build();
		}
	}

	/**
	 * Converts a minutes-ago value into an epoch-millisecond bound. For example, 30 becomes now
	 * minus 1,800,000 ms. The sentinel -1 passes through unchanged, and 0 becomes the current
	 * time.
	 */
	private long prepareTimeValuesFromFrontend(long value) {
		// If -1, keep value, otherwise calculate from now in minutes
		if(value != -1)
			value = System.currentTimeMillis() - value * 60 * 1000;
		return value;
	}

	@GET
	@Produces({MediaType.APPLICATION_JSON})
	@Path("/list")
	public Response getTrackerList(@QueryParam("page")  @DefaultValue("0") int page, @QueryParam("limit") @DefaultValue("10") int limit,
								   @QueryParam("fromCreated") @DefaultValue("-1") long fromCreated, @QueryParam("untilCreated")@DefaultValue("-1") long untilCreated,
								   @QueryParam("fromLastModified") @DefaultValue("-1") long fromLastModified, @QueryParam("untilLastModified")@DefaultValue("-1") long untilLastModified,
								   @QueryParam("samlStatuses") List<SAMLAuthenticationTracker.SamlStatus> samlStatuses, @QueryParam("statuses") List<SAMLAuthenticationTracker.Status> statuses,
								   @QueryParam("orderBy") @DefaultValue("CREATED") SAMLAuthenticationTrackerRepository.OrderBy orderBy, @QueryParam("count") @DefaultValue("50") int count,
								   @QueryParam("descending") @DefaultValue("false") boolean descending, @QueryParam("userIdOrTrackerId") @DefaultValue("") String userIdOrTrackerId,
								   @Context HttpServletRequest request) throws InsufficientUserPrivilegeException, JsonProcessingException {
		privilegeChecker.checkSysAdmin(request);

		// Zero-based paging: page 2 with limit 10 gives offset 20, so the page starts at the 21st
		// match.
		final int offset = page*limit;
		fromCreated = prepareTimeValuesFromFrontend(fromCreated);
		untilCreated = prepareTimeValuesFromFrontend(untilCreated);
		fromLastModified = prepareTimeValuesFromFrontend(fromLastModified);
		untilLastModified = prepareTimeValuesFromFrontend(untilLastModified);

		// The total counts every match for the filters, ignoring offset and limit, so the client
		// can work out the number of pages.
		final int total = repository.count(fromCreated, untilCreated, fromLastModified, untilLastModified,
			statuses, samlStatuses, userIdOrTrackerId);
		// Always sort by creation date
		final List<AuthenticationTracker> trackers = repository.find(fromCreated, untilCreated, fromLastModified, untilLastModified,
			statuses, samlStatuses, SAMLAuthenticationTrackerRepository.OrderBy.CREATED, offset, limit, true, userIdOrTrackerId);
		// Each tracker is wrapped in AuthenticationTrackerInfo, so the list returns that view
		// rather than the full tracker JSON from getTracker.
		final List<AuthenticationTrackerInfo> trackerInfos = new ArrayList<>(trackers.size());
		for(AuthenticationTracker tracker : trackers) {
			trackerInfos.add(new AuthenticationTrackerInfo(tracker));
		}

		// Response body shape: total is the full match count, and content is the current page.
		final Map<String,Object> responseMap = new HashMap<>();
		responseMap.put("total", total);
		responseMap.put("content", trackerInfos);
		return Response.ok(Utils.asJson(responseMap)).build();
	}

	@DELETE
	public Response deleteAll(@Context HttpServletRequest request) throws InsufficientUserPrivilegeException {
		privilegeChecker.checkSysAdmin(request);
		// The repository cleanup is called with -1, and the call answers 204 No Content.
		repository.cleanup(-1);
		return Response.noContent().cacheControl(Utils.ccNoCache).build();
	}

}
