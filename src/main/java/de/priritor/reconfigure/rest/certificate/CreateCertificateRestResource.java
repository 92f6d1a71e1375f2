/*
 * Exposes two REST endpoints under /certificate: a GET that creates a new certificate and key and
 * returns both as PEM, and a PUT that checks a posted certificate and key and returns the check
 * result. Both first require read privilege for the configuration identified by the uiPath
 * segment, and every response is marked as not cacheable. The certificate utility is taken from
 * the provider once at construction and shared by both calls.
 */
package de.priritor.reconfigure.rest.certificate;

import de.priritor.cert.api.CertUtil;
import de.priritor.cert.api.CertUtilException;
import de.priritor.cert.api.CertificateAndKey;
import de.priritor.cert.api.CertificateCheckResult;
import de.priritor.reconfigure.InsufficientUserPrivilegeException;
import de.priritor.reconfigure.PrivilegeChecker;
import de.priritor.reconfigure.api.Configuration;
import de.priritor.reconfigure.api.ConfigurationService;
import de.priritor.reconfigure.rest.certificate.api.CertUtilProvider;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.CacheControl;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Path("/certificate")
@Component
public class CreateCertificateRestResource<C extends Configuration> {

    private static final Logger logger = LoggerFactory.getLogger(CreateCertificateRestResource.class);
    private static final String CC_NO_CACHE_VALUE = "no-cache, no-store, must-revalidate";
    /**
     * Parsed once from the header value and reused on every response, error responses included.
     */
    private static final CacheControl CC_NO_CACHE = CacheControl.valueOf(CC_NO_CACHE_VALUE);

    private final PrivilegeChecker privilegeChecker;
    private final ConfigurationService<C> configurationService;
    private final CertUtilProvider certUtilProvider;
    /**
     * Fetched once in the constructor, so later results of getCertUtil are not picked up. The
     * common name, by contrast, is read from the provider on every create call.
     */
    private final CertUtil certUtil;


    @Autowired
    public CreateCertificateRestResource(ConfigurationService<C> configurationService, PrivilegeChecker privilegeChecker, CertUtilProvider certUtilProvider){
        this.privilegeChecker = privilegeChecker;
        this.configurationService = configurationService;
        this.certUtilProvider = certUtilProvider;
        this.certUtil = certUtilProvider.getCertUtil();
    }

    @SuppressWarnings("unchecked")
    @GET
    @Produces({ MediaType.APPLICATION_JSON })
    @Path("/createcertandkey/{uiPath}")
    public Response createCertAndKey(@Context HttpServletRequest request, @PathParam("uiPath") String uiPath) throws InsufficientUserPrivilegeException {
        try {
            // The privilege check runs before any certificate work. If it fails,
            // InsufficientUserPrivilegeException leaves the method, since only CertUtilException
            // is caught here.
            privilegeChecker.checkPrivileges(request, configurationService.getRequiredPrivilege(privilegeChecker.getPrivilegeFactory(), PrivilegeChecker.AccessMode.READ, uiPath));
            // For example, a common name of "myapp" yields the subject "cn=myapp".
            String cn = "cn=" + certUtilProvider.getCommonName();
            CertificateAndKey certAndKey = certUtil.createCertificate(cn);
            CertAndKeyPEM certAndKeyPEM = new CertAndKeyPEM(certAndKey);
            // Only the certificate PEM is logged; the private key goes out solely in the response
            // body.
            logger.info("Created a new certificate {}", certAndKeyPEM.cert);
            return Response.ok(certAndKeyPEM).cacheControl(CC_NO_CACHE).build();
        } catch (CertUtilException e) {
            logger.warn("Creating a new certificate failed", e);
            // A creation failure gives a 500 with no body, and the cause appears only in the log.
            return Response.serverError().cacheControl(CC_NO_CACHE).build();
        }
    }

    @SuppressWarnings("unchecked")
    @PUT
    @Consumes("application/json")
    @Produces({ MediaType.APPLICATION_JSON })
    @Path("/checkcertificate/{uiPath}")
    public Response checkCertificate(CertAndKeyPEM certAndKey, @Context HttpServletRequest request, @PathParam("uiPath") String uiPath) {
        try {
            privilegeChecker.checkPrivileges(request, configurationService.getRequiredPrivilege(privilegeChecker.getPrivilegeFactory(), PrivilegeChecker.AccessMode.READ, uiPath));
            // Both PEM strings come straight from the request body and are passed to the check
            // unchanged.
            CertificateCheckResult check = certUtil.check(certAndKey.cert, certAndKey.key);
            CertificateCheckResultTransferObject to = new CertificateCheckResultTransferObject(check);
            logger.debug("Checking certificate successful");
            return Response.ok(to).cacheControl(CC_NO_CACHE).build();
        } catch (InsufficientUserPrivilegeException e) {
            logger.warn("Checking the certificate failed", e);
            return Response.status(Response.Status.FORBIDDEN).cacheControl(CC_NO_CACHE).build();
        }
    }

}
