/*
 * Exposes authentication trackers over JAX-RS to system administrators: create one, fetch one by
 * id, list a filtered page, or call the repository's cleanup. Every endpoint first calls
 * checkSysAdmin, which throws InsufficientUserPrivilegeException before the repository is touched.
 * Bodies are serialized to JSON through Utils.asJson. All endpoints but the list set the no-cache
 * control from Utils.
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
import javax.ws.rs.core.Response;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Path("/{a:tracker|trucker}")
public class AuthenticationTrackerRestResource {

	private final AuthenticationTrackerRepository repository;
	private final PrivilegeChecker privilegeChecker;

	@Autowired
	public AuthenticationTrackerRestResource(AuthenticationTrackerRepository repository, PrivilegeChecker privilegeChecker) {
		this.repository = repository;
		this.privilegeChecker = privilegeChecker;

	}

	@POST
	@Produces("application/json")
	public Response createTracker(@Context HttpServletRequest request) throws InsufficientUserPrivilegeException, JsonProcessingException {
		privilegeChecker.checkSysAdmin(request);
		AuthenticationTracker tracker = repository.create();
		return Response.ok().entity(Utils.asJson(tracker)).cacheControl(Utils.ccNoCache).build();
	}

	@GET
	@Produces("application/json")
	@Path("/{id}")
	public Response getTracker(@PathParam("id") String id, @Context HttpServletRequest request) throws InsufficientUserPrivilegeException, JsonProcessingException {
		privilegeChecker.checkSysAdmin(request);
		// Ids are upper-cased before lookup, so "ab12" and "AB12" reach the same tracker. The
		// existence check runs before get, so an unknown id takes the 404 path below.
		String uppercaseId = id.toUpperCase();
		if (repository.has(uppercaseId)) {
			AuthenticationTracker tracker = repository.get(uppercaseId, false);
			return Response.ok().entity(Utils.asJson(tracker)).cacheControl(Utils.ccNoCache).build();
		}
		// A missing tracker yields 404 with no body.
		return Response.status(Response.Status.NOT_FOUND).cacheControl(Utils.ccNoCache).build();
	}

	// Converts "minutes ago" from the frontend into an absolute timestamp; -1 means unset
	private long prepareTimeValuesFromFrontend(long val) {
		// For example, val 5 becomes now minus 5 × 60 × 1000 = 300000 ms. Only -1 passes through
		// unchanged; another negative such as -2 becomes a time 120000 ms in the future.
		return val != -1 ? System.currentTimeMillis() - (val * 60 * 1000) : val;
	}

	@GET
	@Produces("application/json")
	@Path("/list")
	public Response getTrackerList(@QueryParam("page") @DefaultValue("0") int page,
			@QueryParam("limit") @DefaultValue("10") int limit,
			@QueryParam("fromCreated") @DefaultValue("-1") long fromCreated,
			@QueryParam("untilCreated") @DefaultValue("-1") long untilCreated,
			@QueryParam("fromLastModified") @DefaultValue("-1") long fromLastModified,
			@QueryParam("untilLastModified") @DefaultValue("-1") long untilLastModified,
			@QueryParam("samlStatuses") List<SAMLAuthenticationTracker.SamlStatus> samlStates,
			@QueryParam("statuses") List<SAMLAuthenticationTracker.Status> states,
			@QueryParam("orderBy") @DefaultValue("CREATED") SAMLAuthenticationTrackerRepository.OrderBy orderBy,
			@QueryParam("count") @DefaultValue("50") int count,
			@QueryParam("descending") @DefaultValue("false") boolean descending,
			@QueryParam("userIdOrTrackerId") @DefaultValue("") String userIdOrTrackerId,
			@Context HttpServletRequest request) throws InsufficientUserPrivilegeException, JsonProcessingException {
		privilegeChecker.checkSysAdmin(request);
		// A negative page is treated as 0, and a limit of zero or less falls back to 10.
		int effectivePage = page >= 0 ? page : 0;
		int effectiveLimit = limit > 0 ? limit : 10;
		// The product is formed in long so it cannot wrap. For page 300000 and limit 10000 it is
		// 3000000000, which exceeds Integer.MAX_VALUE, so offset is capped at 2147483647.
		long offsetAsLong = ((long) effectivePage * effectiveLimit);
		int offset = offsetAsLong < Integer.MAX_VALUE ? (int) offsetAsLong : Integer.MAX_VALUE;
		long actualFromCreated = prepareTimeValuesFromFrontend(fromCreated);
		long actualUntilCreated = prepareTimeValuesFromFrontend(untilCreated);
		long actualFromLastModified = prepareTimeValuesFromFrontend(fromLastModified);
		long actualUntilLastModified = prepareTimeValuesFromFrontend(untilLastModified);
		// total counts every tracker matching the filters, without offset or limit, so the client
		// can work out the number of pages.
		int total = repository.count(actualFromCreated, actualUntilCreated, actualFromLastModified, actualUntilLastModified, states, samlStates, userIdOrTrackerId);
		// The page holds at most effectiveLimit trackers and never more than count, in the order
		// orderBy and descending ask for.
		List<AuthenticationTracker> trackers = repository.find(actualFromCreated, actualUntilCreated, actualFromLastModified, actualUntilLastModified, states, samlStates, orderBy, offset, Math.min(effectiveLimit, count), !descending, userIdOrTrackerId);
		
		// The repository is handed !descending, so its flag asks for ascending order. Each tracker
		// is then wrapped in an AuthenticationTrackerInfo for the response.
		List<AuthenticationTrackerInfo> trackerInfos = new ArrayList<>(trackers.size());
		for (AuthenticationTracker tracker : trackers) {
			trackerInfos.add(new AuthenticationTrackerInfo(tracker));
		}
		// The JSON object has exactly two keys, "total" and "content".
		Map<String, Object> responseMap = new HashMap<>();
		responseMap.put("total", total);
		responseMap.put("content", trackerInfos);

		// Unlike the other endpoints, this response sets no cache-control header.
		return Response.ok().entity(Utils.asJson(responseMap)).build();
	}

	@DELETE
	public Response deleteAll(@Context HttpServletRequest request) throws InsufficientUserPrivilegeException {
		privilegeChecker.checkSysAdmin(request);
		// Answers 204 No Content with no body once cleanup(-1) returns.
		repository.cleanup(-1);
		return Response.noContent().cacheControl(Utils.ccNoCache).build();
	}
}
