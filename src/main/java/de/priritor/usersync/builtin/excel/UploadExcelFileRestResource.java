/*
 * Receives an Excel workbook for one connector over REST and stages it for the next import. A POST
 * to /uploadExcel/{id} carries JSON with a base64 property. After a sysadmin check the bytes are
 * decoded and written to a new temp file. The file's absolute path is stored on the connector
 * under the key its doSync reads, then the connector is reloaded into the cache. The response
 * returns that path as JSON.
 */
package de.priritor.usersync.builtin.excel;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.priritor.commons.util.JSONUtil;
import de.priritor.reconfigure.InsufficientUserPrivilegeException;
import de.priritor.reconfigure.PrivilegeChecker;
import de.priritor.usersync.api.ConnectorService;
import de.priritor.usersync.external.api.exception.ConfigurationFailedException;
import de.priritor.usersync.external.api.exception.ConnectorFactoryNotAvailableException;
import de.priritor.usersync.external.api.exception.ConnectorNotFoundException;
import de.priritor.usersync.spi.Connector;
import de.priritor.usersync.spi.ConnectorConfiguration;

import jakarta.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Base64;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
@Path("/uploadExcel")
public class UploadExcelFileRestResource {

  private static final Logger logger = LoggerFactory.getLogger(UploadExcelFileRestResource.class);
  private final PrivilegeChecker privilegeChecker;
  private final ConnectorService connectorService;

  @Inject
  public UploadExcelFileRestResource(PrivilegeChecker privilegeChecker, ConnectorService connectorService) {
    this.privilegeChecker = privilegeChecker;
    this.connectorService = connectorService;
  }


  @POST
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  @Path("/{id}")
  public Response uploadFile(@PathParam("id") String uniqueId, String jsonString, @Context HttpServletRequest request)
          throws IOException, InsufficientUserPrivilegeException {
    // Runs before the connector lookup, so callers without the privilege get the exception whether
    // or not the id exists.
    privilegeChecker.checkSysAdmin(request);
    try {
      Connector<? extends ConnectorConfiguration> connector = connectorService.getConnectorByUniqueId(uniqueId).getConnector();
      Base64Holder base64Holder = JSONUtil.fromJson(jsonString, Base64Holder.class);
      String base64 = base64Holder.getBase64();
      // A body without a base64 property yields null through the JsonCreator and is rejected here
      // with 400.
      if (base64 == null || base64.isEmpty()) {
        return Response.status(Response.Status.BAD_REQUEST).entity("Base64 is null or emtpy").build();
      }
      // Invalid base64 makes decode throw IllegalArgumentException, which none of the catch
      // clauses below handle.
      byte[] data = Base64.getDecoder().decode(base64);
      // The file gets a fresh unique name in the default temp directory; the .xlsx suffix is only
      // part of the name, since WorkbookFactory detects the format from the content.
      File file = File.createTempFile("usersync_excelimport", ".xlsx");
      try (FileOutputStream fos = new FileOutputStream(file)) {
        fos.write(data);
      }
      connector.setConnectorStorageValue(ExcelImporterConnector.FILENAME_STORAGE_VALUE, file.getAbsolutePath());
      connectorService.reloadConnectorIntoCache(uniqueId);
      return Response.ok(JSONUtil.asJson(new UploadResponse(file.getAbsolutePath()))).build();
    } catch (ConnectorNotFoundException e) {
      logger.warn("No connector found with id {}", uniqueId);
      return Response.status(Response.Status.NOT_FOUND).build();
    } catch (ConnectorFactoryNotAvailableException | ConfigurationFailedException e) {
      logger.warn("Loading Connector failed", e);
      return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
    }
  }

  /**
   * Jackson builds it through the annotated constructor from the JSON property "base64".
   */
  static class Base64Holder {

    private final String base64;

    @JsonCreator
    public Base64Holder(@JsonProperty("base64") String base64) {
      this.base64 = base64;
    }

    public String getBase64() {
      return base64;
    }
  }

  /**
   * Its one public field holds the stored file path returned to the client.
   */
  static class UploadResponse {

    public final String filepath;

    public UploadResponse(String filepath) {
      this.filepath = filepath;
    }
  }
}
