package com.priritor.atlasplugins.samlsso.idpselection;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.priritor.atlasplugins.samlsso.Utils;
import com.priritor.atlasplugins.samlsso.configuration.RunningConfiguration;

import de.priritor.reconfigure.InsufficientUserPrivilegeException;
import de.priritor.reconfigure.PrivilegeChecker;

import java.io.IOException;
import java.util.Collections;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * This resource provides an API to test the regex values used for IdP selection
 * <br>
 * The REST endpoints are available via /testidpselection/email or /testidpselection/header
 *
 *
 */
@Path("/testidpselection")
@Component
public class IdpSelectionTestResource {

	private final IdpByRequestHeaderSelector idpByRequestHeaderSelector;
	private final IdpByEmailDomainSelector idpByEmailDomainSelector;
	private final RunningConfiguration pluginConfiguration;
	private final PrivilegeChecker privilegeChecker;
	private final ObjectMapper objectMapper = new ObjectMapper();

	@Autowired
	public IdpSelectionTestResource(IdpByRequestHeaderSelector idpByRequestHeaderSelector, IdpByEmailDomainSelector idpByEmailDomainSelector, RunningConfiguration pluginConfiguration, PrivilegeChecker privilegeChecker) {
		this.idpByRequestHeaderSelector = idpByRequestHeaderSelector;
		this.idpByEmailDomainSelector = idpByEmailDomainSelector;
		this.pluginConfiguration = pluginConfiguration;
		this.privilegeChecker = privilegeChecker;
	}

	/**
	 * REST endpoint to get the IdP selection for e-mail domains
	 * @param request the http request
	 * @param testDataString the testdata provided by an HTTP Request
	 * @return a Response containing the selected IdP id
	 * @throws InsufficientUserPrivilegeException when the user is not a sysadmin
	 * @throws IOException when the JSON could not be processed
	 */
	@PUT
	@Path("/email")
	@Produces(MediaType.APPLICATION_JSON)
	@Consumes(MediaType.APPLICATION_JSON)
	public Response testEmailDomains(String testDataString, @Context HttpServletRequest request) throws InsufficientUserPrivilegeException, IOException {
		// The privilege check runs before the body is parsed, so non-sysadmins never cause parsing
		// or regex work.
		privilegeChecker.checkSysAdmin(request);
		EmailTestData testData = objectMapper.readValue(testDataString, EmailTestData.class);

		// passing in testdata to use the selector
		int result = idpByEmailDomainSelector.selectIdpByEmailDomain(testData.testValue, testData.lines, pluginConfiguration.getRegexTimeout());
		// The result is 0 when no submitted line matches. The no-cache header keeps stale test
		// answers from being reused.
		return Response.ok(Utils.asJson(new TestResult(result, "")))
				.cacheControl(Utils.ccNoCache)
				.build();
	}

	/**
	 * REST endpoint to get the IdP selection for http header values
	 * @param testDataString the testdata provided by an HTTP Request
	 * @param request the http request
	 * @return a Response containing the selected IdP id
	 * @throws InsufficientUserPrivilegeException when the user is not a sysadmin
	 * @throws IOException when the JSON could not be processed
	 */
	@PUT
	@Path("/header")
	@Produces(MediaType.APPLICATION_JSON)
	@Consumes(MediaType.APPLICATION_JSON)
	public Response testHeader(String testDataString,@Context HttpServletRequest request) throws InsufficientUserPrivilegeException, IOException {
		// The sysadmin check comes first, as in testEmailDomains.
		privilegeChecker.checkSysAdmin(request);
		HeaderTestData testData = objectMapper.readValue(testDataString, HeaderTestData.class);
		if (testData.name != null) {
			// Lowercased so it fits the selector, which looks up lowercased configured names.
			testData.name = testData.name.toLowerCase();
		}

		// A one-entry map stands for the request headers. A null name yields a map with a null
		// key, which no configured name can match, so the result is 0.
		int result = idpByRequestHeaderSelector.selectIdPbyRequestHeader(Collections.singletonMap(testData.name, testData.value), testData.lines);

		return Response.ok(Utils.asJson(new TestResult(result, "")))
				.cacheControl(Utils.ccNoCache)
				.build();
	}
}
