/*
 * Applies JSON Patch operation lists and JSON merge patches to a Jackson tree. The source tree is
 * left unchanged, and any patch that cannot be applied throws JsonPatchFailedException.
 */
package de.priritor.commons.util;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class JSONUtilTest {

    /**
     * The shared source tree, read by every test and expected to stay unchanged.
     */
    private final JsonNode configuration = JSONUtil.asJsonNode("{\"name\":\"okta\",\"pageSize\":200,\"groups\":[\"a\",\"b\"],\"proxy\":{\"host\":\"h\",\"port\":80}}");

    @Test
    void aJsonPatchAppliesItsOperationsInOrder() throws JSONUtil.JsonPatchFailedException {
        // Applies three operations in order: replace a number, append to the array through the "-"
        // index, and remove a nested field.
        final JsonNode patched = JSONUtil.applyPatch(configuration, JSONUtil.asJsonNode(
                "[{\"op\":\"replace\",\"path\":\"/pageSize\",\"value\":50},"
                        + "{\"op\":\"add\",\"path\":\"/groups/-\",\"value\":\"c\"},"
                        + "{\"op\":\"remove\",\"path\":\"/proxy/port\"}]"));

        assertEquals(JSONUtil.asJsonNode("{\"name\":\"okta\",\"pageSize\":50,\"groups\":[\"a\",\"b\",\"c\"],\"proxy\":{\"host\":\"h\"}}"), patched);
        // The source still holds 200, so the patch was applied to a copy.
        assertEquals(200, configuration.get("pageSize").asInt());
    }

    @Test
    void aJsonPatchThatCannotBeAppliedFails() {
        // The test operation fails because name is okta, removing a missing path fails, and an
        // object given in place of an operation array fails.
        assertThrows(JSONUtil.JsonPatchFailedException.class, () -> JSONUtil.applyPatch(configuration,
                JSONUtil.asJsonNode("[{\"op\":\"test\",\"path\":\"/name\",\"value\":\"azure\"}]")));
        assertThrows(JSONUtil.JsonPatchFailedException.class, () -> JSONUtil.applyPatch(configuration,
                JSONUtil.asJsonNode("[{\"op\":\"remove\",\"path\":\"/missing\"}]")));
        assertThrows(JSONUtil.JsonPatchFailedException.class, () -> JSONUtil.applyPatch(configuration,
                JSONUtil.asJsonNode("{\"pageSize\":50}")));
    }

    @Test
    void aMergePatchReplacesMergesAndRemoves() throws JSONUtil.JsonPatchFailedException {
        // In the merge patch, scalars and arrays replace the old value whole, objects merge key by
        // key, and null deletes the key. So proxy keeps host, loses port and gains user, while
        // name disappears.
        final JsonNode patched = JSONUtil.applyMergePatch(configuration,
                JSONUtil.asJsonNode("{\"pageSize\":50,\"groups\":[\"x\"],\"proxy\":{\"port\":null,\"user\":\"u\"},\"name\":null}"));

        assertEquals(JSONUtil.asJsonNode("{\"pageSize\":50,\"groups\":[\"x\"],\"proxy\":{\"host\":\"h\",\"user\":\"u\"}}"), patched);
    }
}
