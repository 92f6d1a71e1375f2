/*
 * Base class for the SCIM REST resources. It supplies shared path and query parameter names, a
 * shared no-cache header, and one gatekeeping method that handlers call before doing any work. The
 * gate resolves the connector id to a ScimConnector, then checks the license, then checks the
 * client IP against the connector's allowed addresses, and finally authenticates by the
 * connector's configured method. BASIC requires the caller to pass the system-admin privilege
 * check, and TOKEN compares a bearer token with the configured token. Each failure is reported as
 * a ScimException subtype, so handlers never see a partially checked connector.
 */
package de.priritor.usersync.builtin.scim.rest;

import com.unboundid.scim2.common.exceptions.BadRequestException;
import com.unboundid.scim2.common.exceptions.ForbiddenException;
import com.unboundid.scim2.common.exceptions.ScimException;
import com.unboundid.scim2.common.exceptions.ServerErrorException;
import com.unboundid.scim2.common.exceptions.UnauthorizedException;

import de.priritor.commons.license.LicenseChecker;
import de.priritor.commons.license.LicenseStatus;
import de.priritor.commons.net.IPRangeChecker;
import de.priritor.commons.util.StringUtil;
import de.priritor.reconfigure.InsufficientUserPrivilegeException;
import de.priritor.reconfigure.PrivilegeChecker;
import de.priritor.usersync.api.ConnectorService;
import de.priritor.usersync.api.exception.ConfigurationFailedException;
import de.priritor.usersync.api.exception.ConnectorFactoryNotAvailableException;
import de.priritor.usersync.api.exception.ConnectorNotFoundException;
import de.priritor.usersync.builtin.scim.ScimConnector;
import de.priritor.usersync.builtin.scim.ScimConnectorConfiguration;
import de.priritor.usersync.spi.Connector;
import de.priritor.usersync.spi.ConnectorConfiguration;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.CacheControl;

/**
 * Subclasses must pass all three collaborators. The connector service, privilege checker and
 * license checker are each used by checkPrivilegesAndGetConnector or its helpers.
 */
public abstract class AbstractResource {
    @SuppressWarnings("SpellCheckingInspection")
    protected static final String PATH_PARAM_ID  = "id";
    protected static final String PATH_PARAM_CONNECTOR_ID = "connectorId";

    // used for GET requests
    @SuppressWarnings("SpellCheckingInspection")
    protected static final String QUERY_PARAM_ATTRIBUTES = "attributes";
    @SuppressWarnings("SpellCheckingInspection")
    protected static final String QUERY_PARAM_EXCLUDE_ATTRIBUTES = "excludedAttributes";
    protected static final String QUERY_PARAM_FILTER = "filter";
    @SuppressWarnings({"SpellCheckingInspection", "WeakerAccess"})
    protected static final String QUERY_PARAM_START_INDEX = "startIndex";
    /**
     * Subclasses read this together with startIndex and hand both to ScimRequestUtils for paging.
     */
    protected static final String QUERY_PARAM_COUNT = "count";

    // SCIM answers change with every provisioning request, so clients and proxies must not cache them.
    public static final CacheControl ccNoCache = new CacheControl();

    static {
        // Set once when the class loads. The instance is shared and mutable, so changing it
        // affects every user of ccNoCache.
        ccNoCache.setNoCache(true);
        ccNoCache.setNoStore(true);
    }

    /**
     * Used only by loadConnector to look up connectors by their unique id.
     */
    private final ConnectorService connectorService;
    private final PrivilegeChecker privilegeChecker;
    private final LicenseChecker licenseChecker;

    protected AbstractResource(ConnectorService connectorService,
                               PrivilegeChecker privilegeChecker,
                               LicenseChecker licenseChecker) {
        this.connectorService = connectorService;
        this.privilegeChecker = privilegeChecker;
        this.licenseChecker = licenseChecker;
    }

    /**
     * The connector is loaded first because the IP and authentication checks both read its
     * configuration. As a result, a missing or unknown connector id produces a 400 even before the
     * license is checked. The returned connector has passed every check.
     */
    @Nonnull
    protected ScimConnector checkPrivilegesAndGetConnector(@Nonnull HttpServletRequest request,
                                                           @Nullable String connectorId) throws ScimException {
        // Checks run in order: connector, license, IP range, authentication
        ScimConnector scimConnector = loadConnector(connectorId);

        // An unlicensed installation rejects every request with 403, whatever the connector or
        // credentials.
        LicenseStatus licenseStatus = licenseChecker.checkLicense();
        if( ! licenseStatus.isLicensed()) {
            throw new ForbiddenException("User Sync is not licensed");
        }

        // The allowed IPs come from the chosen connector's own configuration, so each connector
        // can restrict callers differently.
        if (!IPRangeChecker.isInRange(request, scimConnector.getConfiguration()
                .getAllowedIPs())) {
            throw new ForbiddenException("Request coming from an invalid IP or IP range");
        }

        // Any authentication method other than BASIC or TOKEN ends in a 401 through the default
        // branch.
        switch (scimConnector.getConfiguration().getAuthMethod()) {
            case BASIC:
                try {
                    // BASIC relies on the servlet request's authenticated user. A privilege
                    // failure is wrapped as a 403 and keeps the original message and cause.
                    privilegeChecker.checkSysAdmin(request);
                } catch (InsufficientUserPrivilegeException e) {
                    throw new ForbiddenException(e.getMessage(), null, e);
                }
                break;
            case TOKEN:
                // TOKEN ignores the servlet user and checks only the Authorization header against
                // the configured token.
                validateBearerToken(request, scimConnector.getConfiguration().getToken());
                break;
            default:
                throw new UnauthorizedException("Invalid authentication method");
        }
        return scimConnector;
    }

    /**
     * The prefix must match exactly, including its case and the single space. For example, "Bearer
     * abc" yields the token "abc" after the 7-character prefix is removed, while "bearer abc"
     * fails with 401.
     */
    private void validateBearerToken(@Nonnull HttpServletRequest request, @Nonnull final String tokenFromConfig)
            throws ScimException {
        // Bearer token validation
        String authorizationHeader = request.getHeader("Authorization");
        String valuePrefix = "Bearer ";
        // A missing or empty header is rejected before the prefix test, so startsWith is never
        // called on null.
        if (authorizationHeader == null || authorizationHeader.isEmpty()) {
            throw new UnauthorizedException("The request did not contain a valid bearer token");
        }
        if (!authorizationHeader.startsWith(valuePrefix)) {
            throw new UnauthorizedException("The request did not contain a valid bearer token");
        }
        String receivedToken = authorizationHeader.substring(valuePrefix.length());
        // Requires an exact, case-sensitive match. A header of just "Bearer " yields an empty
        // token, which matches only an empty configured token.
        if (!tokenFromConfig.equals(receivedToken)) {
            throw new UnauthorizedException("Invalid bearer token");
        }
    }

    @Nonnull
    private ScimConnector loadConnector(@Nullable String connectorId)
            throws ScimException {
        // Null and empty ids are both reported as 400 with scimType "invalidValue".
        if (StringUtil.isNullOrEmpty(connectorId)) {
            throw new BadRequestException("Undefined connectorId", "invalidValue");
        }

        Connector<? extends ConnectorConfiguration> connector;
        try {
            // Lookup errors are mapped to SCIM errors: an unknown id becomes 400, and a missing
            // factory or broken configuration becomes 500.
            connector = connectorService.getConnectorByUniqueId(connectorId).getConnector();
        } catch (ConnectorNotFoundException e) {
            throw new BadRequestException("Unknown connectorId", "invalidValue");
        } catch (ConnectorFactoryNotAvailableException e) {
            throw new ServerErrorException("Connector factory not available", null, e);
        } catch (ConfigurationFailedException e) {
            throw new ServerErrorException("Unable to load connector configuration", null, e);
        }

        // A connector id that exists but belongs to a different connector type is a client error
        // (400), and the message names the actual type.
        if (connector instanceof ScimConnector) {
            return (ScimConnector) connector;
        } else {
            throw new BadRequestException("Connector is of type " + connector.getTypeDisplayName() +
                    ", but " + "SCIM 2.0" + " was expected.", "invalidValue");
        }
    }

}
