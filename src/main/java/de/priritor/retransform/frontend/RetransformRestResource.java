package de.priritor.retransform.frontend;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.commons.data.StructuredData;
import de.priritor.commons.util.JSONUtil;
import de.priritor.reconfigure.InsufficientUserPrivilegeException;
import de.priritor.reconfigure.PrivilegeChecker;
import de.priritor.retransform.api.AttributeTransformationResult;
import de.priritor.retransform.api.AttributeTransformer;
import de.priritor.retransform.api.TransformationFailedException;
import de.priritor.retransform.config.AttributeTransformationConfig;
import de.priritor.retransform.config.AttributeTransformationConfigTranslator;

import java.util.Collections;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * REST-resource of Retransform. Use this class if you just want to transform a single input and see the
 * output, e.g. when building a UI.
 * 
 *
 */
@Named("retransformRestResource")
@javax.ws.rs.Path("/retransform")
public class RetransformRestResource {

  private final PrivilegeChecker privilegeChecker;
  private final AtlasUserAdapter atlasUserAdapter;

  @Inject
  public RetransformRestResource(final PrivilegeChecker privilegeChecker, final AtlasUserAdapter atlasUserAdapter) {
    this.privilegeChecker = privilegeChecker;
    this.atlasUserAdapter = atlasUserAdapter;
  }

  /**
   * Runs the transformation.
   * 
   * @param jsonString input as {@link RunTransformationInputEntity}
   * @param request the {@link HttpServletRequest} to check the privilege of
   * @return the response of the REST-API as {@link RunTransformationResultEntity}
   * @throws InsufficientUserPrivilegeException in case the user is not application-admin.
   */
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  @javax.ws.rs.Path("/runtransformation")
  @POST
  public Response runTransformation(final String jsonString, @Context HttpServletRequest request)
      throws InsufficientUserPrivilegeException {

    // Checked before the body is parsed, so a non-admin never gets to the transformation.
    privilegeChecker.checkAdmin(request);

    final RunTransformationInputEntity inputEntity =
        JSONUtil.fromJson(jsonString, RunTransformationInputEntity.class);
    final AttributeTransformationConfig transformationConfig = inputEntity.getAttributeTransformationConfig();


    final StructuredData testData;

    // Missing test data becomes an empty structure, so the transformer always gets a non-null
    // input.
    if (inputEntity.getTestData() == null) {
      testData = StructuredData.create();
    } else {
      testData = StructuredData.create(inputEntity.getTestData());
    }

    try {

      // Exactly one config is passed in, so the map is expected to hold one transformer.
      final Map<String, AttributeTransformer> transformerMap =
          new AttributeTransformationConfigTranslator(Collections.singletonList(transformationConfig))
              .withDefaultTopLevelKey(inputEntity.getDefaultTopLevelKey())
              .withHandleValuesAsExpressions(inputEntity.isHandleValuesAsExpressions())
              .withAtlasUserAdapter(atlasUserAdapter).translate();

      // Takes the first transformer; if the translated map is empty this throws
      // NoSuchElementException.
      final AttributeTransformer attributeTransformer = transformerMap.values().iterator().next();

      final AttributeTransformationResult transformationResult = attributeTransformer.transform(testData);

      return Response.ok(
          JSONUtil.asJson(new RunTransformationResultEntity(true, transformationResult, null))).build();
    } catch (TransformationFailedException e) {
      return Response.ok(
          JSONUtil.asJson(new RunTransformationResultEntity(false, null, e.getMessage()))).build();
    }
  }



  /**
   * Input for the conversion-request.
   * 
   *
   */
  private static class RunTransformationInputEntity {

    private final AttributeTransformationConfig attributeTransformationConfig;
    private final Map<String, Object> testData;
    private final String defaultTopLevelKey;
    /**
     * A primitive, so an absent JSON property yields false.
     */
    private final boolean handleValuesAsExpressions;

    /**
     * 
     * {@link RunTransformationInputEntity} input-entity for the conversion usage.
     * 
     * @param attributeTransformationConfig the configuration (with path, groovy-expressions, default-values
     *        etc.).
     * @param testData the test-data to convert
     * @param defaultTopLevelKey in case the nodes in the configurations do not specify a key (this is only required if
     *        values are handled as expressions) a default key gets used (e.g. "user" or "group"). you can then use
     *        "user.email" in the AttributeNodeConfig.
     * @param handleValuesAsExpressions indicates, whether the values specified in the AttributeNodeConfig should be
     *        handled as "value" (when handleValuesAsExpressions is false) or whether they are handled as Groovy
     *        expressions (when handleValuesAsExpressions is true).
     */
    @JsonCreator
    public RunTransformationInputEntity(
        @JsonProperty("transformationConfig") final AttributeTransformationConfig attributeTransformationConfig,
        @JsonProperty("testData") final Map<String, Object> testData,
        @JsonProperty("defaultTopLevelKey") final String defaultTopLevelKey,
        @JsonProperty("handleValuesAsExpressions") final boolean handleValuesAsExpressions) {
      super();
      this.attributeTransformationConfig = attributeTransformationConfig;
      this.testData = testData;
      this.defaultTopLevelKey = defaultTopLevelKey;
      this.handleValuesAsExpressions = handleValuesAsExpressions;
    }

    public AttributeTransformationConfig getAttributeTransformationConfig() {
      return attributeTransformationConfig;
    }

    public Map<String, Object> getTestData() {
      return testData;
    }

    public String getDefaultTopLevelKey() {
      return defaultTopLevelKey;
    }

    public boolean isHandleValuesAsExpressions() {
      return handleValuesAsExpressions;
    }

  }

  /**
   * Result of the conversion-REST-endpoint.
   * 
   *
   */
  private static class RunTransformationResultEntity {

    private final boolean success;
    private final AttributeTransformationResult transformationResult;
    private final String errorMsg;

    public RunTransformationResultEntity(boolean success, AttributeTransformationResult transformationResult,
        String errorMsg) {
      this.success = success;
      this.transformationResult = transformationResult;
      this.errorMsg = errorMsg;
    }

    public boolean isSuccess() {
      return success;
    }

    public AttributeTransformationResult getTransformationResult() {
      return transformationResult;
    }

    public String getErrorMsg() {
      return errorMsg;
    }

  }

}
