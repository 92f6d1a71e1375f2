/*
 * Parses JSON into a StructuredData tree and queries it with Groovy-style expressions that are
 * evaluated against the root. Results come back as StructuredData again, and can then be read as
 * strings, lists, maps, list views or map views. An absent path yields null, while findOrEmpty
 * yields an empty value. A failing expression or malformed JSON throws StructuredDataException.
 * Changes made through a view show up in the tree and in its JSON output.
 */
package de.priritor.commons.data;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class StructuredDataTest {

    /**
     * The fixture has keys that are not plain identifiers, a nested object, and a list of objects
     * where only the first one has an email.
     */
    private final StructuredData user = StructuredData.parseJson("{\"id\":\"u1\",\"@odata.type\":\"#microsoft.graph.user\","
            + "\"profile\":{\"name\":\"Ann\"},\"groups\":[{\"name\":\"dev\",\"email\":\"dev@x\"},{\"name\":\"ops\"}],"
            + "\"data\":{\"X-RateLimit-Limit\":600}}");

    @Test
    void pathsAreGroovyExpressionsFromTheRoot() {
        assertEquals("u1", user.findString("id"));
        assertEquals("Ann", user.findString("profile?.name"));
        // The key holds an @ and a dot, so it must be quoted to be read as one property instead of
        // a navigation.
        assertEquals("#microsoft.graph.user", user.findString("\"@odata.type\""));
        // The hyphenated key is quoted, and the number 600 is read back as the string "600".
        assertEquals("600", user.findString("data.'X-RateLimit-Limit'"));
        assertEquals(Arrays.asList("dev", "ops"), user.find("groups.collect{it.name}").asStringList());
        // prepareFind's result is accepted by find in place of the expression text. The second
        // group has no email, and the resulting list holds only dev@x.
        assertEquals(Arrays.asList("dev@x"), user.find(StructuredData.prepareFind("groups.collect{it.email}")).asStringList());
        // findAll keeps only the groups that have an email, so the map has one entry.
        assertEquals(Collections.singletonMap("dev", "dev@x"), user.find("groups.findAll{it.email}.collectEntries{[(it.name): it.email]}").asStringMap());
    }

    @Test
    void anAbsentValueIsNullOrEmpty() {
        assertNull(user.find("missing"));
        // Even without the safe-navigation operator, a missing parent gives null here instead of
        // an exception.
        assertNull(user.findString("manager.name"));
        assertTrue(user.findOrEmpty("manager?.name").isEmpty());
        assertTrue(user.findOrEmpty("missing").asStringList().isEmpty());
        // Calling a method that does not exist is an evaluation error, not an absent value.
        assertThrows(StructuredDataException.class, () -> user.find("groups.noSuchMethod()"));
        assertThrows(StructuredDataException.class, () -> StructuredData.parseJson("{\"id\":"));
    }

    @Test
    void aListRootIsSearchedByItsElements() {
        final StructuredData users = StructuredData.create(Arrays.asList(
                Collections.singletonMap("USERID", Collections.singletonList("ann")),
                Collections.singletonMap("USERID", Collections.singletonList("bob"))));

        // When the root is a list, the expression applies to the list itself, so findAll filters
        // its elements.
        final ListStructuredData found = users.find("findAll{ it?.USERID?.first() == \"bob\" }").asList();
        assertEquals(1, found.size());
        assertEquals("bob", found.first().asMap().get("USERID").asString());
    }

    @Test
    void viewsChangeTheTreeAndItIsWrittenAsPlainJson() {
        final MapStructuredData firstGroup = user.find("groups").asList().get(0).asMap();
        // The map view is backed by the tree, so this put changes the value held in user.
        firstGroup.put("members", Arrays.asList("ann", "bob"));

        assertEquals(Arrays.asList("ann", "bob"), user.find("groups[0].members").asStringList());
        // The output keeps the keys in insertion order, with the new key last.
        assertEquals("{\"name\":\"dev\",\"email\":\"dev@x\",\"members\":[\"ann\",\"bob\"]}", firstGroup.toString());
        final Map<String, StructuredData> asMap = user.asMap();
        assertEquals("u1", asMap.get("id").asString());
    }
}
