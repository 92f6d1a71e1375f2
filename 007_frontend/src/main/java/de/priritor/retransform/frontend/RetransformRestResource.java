/*
 * Exposes an admin-only POST endpoint that runs one attribute transformation config against test
 * data sent by the caller and returns the outcome as JSON. The body is parsed into
 * RunTransformationInputEntity. Its config is translated into an AttributeTransformer using the
 * given top-level key, the expression flag and the user adapter, and that transformer is applied
 * to the data. The result or the failure message is wrapped in RunTransformationResultEntity and
 * serialized back, and a caught transformation failure still answers with HTTP 200.
 */
package de.priritor.retransform.frontend;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.commons.data.MapStructuredData;
import de.priritor.commons.data.StructuredData;
import de.priritor.commons.util.JSONUtil;
import de.priritor.reconfigure.InsufficientUserPrivilegeException;
import de.priritor.reconfigure.PrivilegeChecker;
import de.priritor.retransform.api.AttributeTransformationResult;
import de.priritor.retransform.api.AttributeTransformer;
import de.priritor.retransform.api.TransformationFailedException;
import de.priritor.retransform.config.AttributeTransformationConfig;
import de.priritor.retransform.config.AttributeTransformationConfigTranslator;

import jakarta.inject.Inject;
import jakarta.inject.Named;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.Collections;
import java.util.Map;

@Named("retransformRestResource")
@Path("/retransform")
public class RetransformRestResource {

    private final PrivilegeChecker privilegeChecker;
    private final AtlasUserAdapter atlasUserAdapter;

    @Inject
    public RetransformRestResource(final PrivilegeChecker privilegeChecker, final AtlasUserAdapter atlasUserAdapter) {
        this.privilegeChecker = privilegeChecker;
        this.atlasUserAdapter = atlasUserAdapter;
    }

    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/runtransformation")
    @POST
    public Response runTransformation(final String jsonString, @Context final HttpServletRequest request) throws InsufficientUserPrivilegeException {

        // Runs first, so a caller without admin rights gets InsufficientUserPrivilegeException
        // thrown out of the method before the body is parsed or anything is transformed.
        privilegeChecker.checkAdmin(request);

        final RunTransformationInputEntity inputEntity = JSONUtil.fromJson(jsonString, RunTransformationInputEntity.class);

        final AttributeTransformationConfig transformationConfig = inputEntity.getAttributeTransformationConfig();

        // Absent test data becomes an empty structure, so the transformer always receives a
        // non-null data object.
        final MapStructuredData data;
        if (inputEntity.getTestData() == null) {
            data = StructuredData.create();
        } else {
            data = StructuredData.create(inputEntity.getTestData());
        }

        try {
            // The translator works on a list of configs, so the single config is wrapped in a
            // one-element list; defaultTopLevelKey is passed on as received, including null.
            final Map<String, AttributeTransformer> transformerMap = new AttributeTransformationConfigTranslator(Collections.singletonList(transformationConfig))
                    .withDefaultTopLevelKey(inputEntity.getDefaultTopLevelKey())
                    .withHandleValuesAsExpressions(inputEntity.isHandleValuesAsExpressions())
                    .withAtlasUserAdapter(atlasUserAdapter)
                    .translate();

            // With one config in, the first value of the returned map is taken as its transformer;
            // an empty map would make next() throw NoSuchElementException, which this method does
            // not catch.
            final AttributeTransformer attributeTransformer = transformerMap.values().iterator().next();

            final AttributeTransformationResult transformationResult = attributeTransformer.transform(data);

            return Response.ok(JSONUtil.asJson(new RunTransformationResultEntity(true, transformationResult, null))).build();
        } catch (final TransformationFailedException e) {
            // Only TransformationFailedException becomes a reply, with success false, no result
            // and the exception message as errorMsg; other exceptions leave the method.
            return Response.ok(JSONUtil.asJson(new RunTransformationResultEntity(false, null,  e.getMessage()))).build();
        }

    }


    private static class RunTransformationInputEntity {

        private final AttributeTransformationConfig attributeTransformationConfig;
        private final Map<String, Object> testData;
        private final String defaultTopLevelKey;
        private final boolean handleValuesAsExpressions;

        /**
         * Jackson builds the entity through this constructor, and the config arrives under the
         * JSON key transformationConfig. An absent handleValuesAsExpressions becomes false, and
         * absent object fields become null.
         */
        @JsonCreator
        public RunTransformationInputEntity(@JsonProperty("transformationConfig") final AttributeTransformationConfig attributeTransformationConfig,
                                            @JsonProperty("testData") final Map<String, Object> testData,
                                            @JsonProperty("defaultTopLevelKey") final String defaultTopLevelKey,
                                            @JsonProperty("handleValuesAsExpressions") final boolean handleValuesAsExpressions) {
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
     * On success errorMsg is null, and on failure transformationResult is null.
     */
    private static class RunTransformationResultEntity {

        private final boolean success;
        private final AttributeTransformationResult transformationResult;
        private final String errorMsg;

        public RunTransformationResultEntity(final boolean success, final AttributeTransformationResult transformationResult, final String errorMsg) {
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
