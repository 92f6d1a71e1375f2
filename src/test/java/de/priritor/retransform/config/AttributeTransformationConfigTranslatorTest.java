/*
 * Tests that turn attribute transformation configs into one transformer per target name and run
 * them over structured input. The input helper puts connector attributes under "con". single()
 * translates with "con" as the default top-level key and expressions on, then picks the
 * transformer stored under the ATTR_GROUPS target name. The tests cover: regex rules and their
 * drop options; per-target required, keep and remove filters and static values; lower-casing
 * before the rules; a Groovy source's timeout; a field combiner; and how a key resolves with and
 * without expressions.
 */
package de.priritor.retransform.config;

import de.priritor.commons.data.StructuredData;
import de.priritor.commons.util.boundedregex.RegexAndReplacement;
import de.priritor.retransform.api.AttributeTransformationResult;
import de.priritor.retransform.api.AttributeTransformer;
import de.priritor.retransform.api.TransformationFailedException;
import de.priritor.retransform.config.Transformations.DropOption;
import de.priritor.retransform.config.Transformations.RegexAndReplacementWrapper;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AttributeTransformationConfigTranslatorTest {

    /**
     * Every config here writes to this one system target, so the translated map holds the
     * transformer to check under its name.
     */
    private static final Target GROUPS = new Target(Target.Type.SYSTEM, "ATTR_GROUPS");

    /** A sync's input: the connector's attributes under "con". */
    private static StructuredData input(Map<String, ?> connectorAttributes) {
        return StructuredData.create().put("con", connectorAttributes);
    }

    /**
     * With these settings, source keys are read as paths below "con", matching the layout the
     * input helper builds.
     */
    private static AttributeTransformer single(AttributeTransformationConfigTranslator translator) {
        return translator.withDefaultTopLevelKey("con").withHandleValuesAsExpressions(true).translate().get(GROUPS.getName());
    }

    /**
     * The one rule turns "jira-dev" into "dev", and the drop option decides what happens to values
     * it leaves unmatched. The first Transformations flag is false, so case is kept.
     */
    private static AttributeTransformationResult regex(DropOption dropOption, String... groups) throws TransformationFailedException {
        RegexAndReplacementWrapper rules = new RegexAndReplacementWrapper(true,
                Collections.singletonList(new RegexAndReplacement("jira-(.*)", "$1")), dropOption);
        AttributeTransformationConfig config = new AttributeTransformationConfig(Source.createSingle("groups"), GROUPS,
                new Transformations(false, rules, null, null), false, false);
        return single(new AttributeTransformationConfigTranslator(Collections.singletonList(config)))
                .transform(input(Collections.singletonMap("groups", Arrays.asList(groups))));
    }

    @Test
    void theDropOptionDecidesWhatHappensToValuesNoRuleMatches() throws TransformationFailedException {
        // With NONE the unmatched "staff" passes unchanged; with DROP_VALUE_IF_NOT_APPLIED it is
        // removed and only "dev" remains.
        assertEquals(Arrays.asList("dev", "staff"), regex(DropOption.NONE, "jira-dev", "staff").getValues());
        assertEquals(Collections.singletonList("dev"), regex(DropOption.DROP_VALUE_IF_NOT_APPLIED, "jira-dev", "staff").getValues());

        // This option marks the attribute for dropping, not the whole user.
        AttributeTransformationResult attributeDropped = regex(DropOption.DROP_ATTRIBUTE_IF_NOT_APPLIED, "jira-dev", "staff");
        assertTrue(attributeDropped.isDrop());
        assertFalse(attributeDropped.isDropAll());

        // When one value matches, the matched value is kept and "staff" is removed. With "staff"
        // alone nothing matches, and the result asks to drop the whole user.
        assertEquals(Collections.singletonList("dev"), regex(DropOption.DROP_USER_IF_NOT_APPLIED, "jira-dev", "staff").getValues());
        assertTrue(regex(DropOption.DROP_USER_IF_NOT_APPLIED, "staff").isDropAll());
    }

    @Test
    void requiredValuesFiltersAndConstantsApplyPerTarget() throws TransformationFailedException {
        // A user needs a group matching "jira-.*", or the whole user is dropped.
        Map<String, List<String>> required = Collections.singletonMap("ATTR_GROUPS", Collections.singletonList("jira-.*"));
        List<AttributeTransformationConfig> configs = Collections.singletonList(new AttributeTransformationConfig(Source.createSingle("groups"), GROUPS));
        // Trace for the four groups: "other" fails the keep filter "jira-.*|staff", and
        // "jira-admins" hits the remove filter. That leaves "jira-dev" and "staff", and since a
        // required group is present, nothing is dropped.
        Map<String, AttributeTransformer> transformers = new AttributeTransformationConfigTranslator(configs).withDefaultTopLevelKey("con")
                .withHandleValuesAsExpressions(true)
                .withDropAllIfValuesDontMatchAnyOfThese(required)
                .withRemoveValuesNotMatchingAnyOfThese(Collections.singletonMap("ATTR_GROUPS", Collections.singletonList("jira-.*|staff")))
                .withRemoveValuesMatchingAnyOfThese(Collections.singletonMap("ATTR_GROUPS", Collections.singletonList("jira-admins")))
                .withAddTheseStaticValues(Collections.singletonMap("ATTR_GROUPS_TO_KEEP", Collections.singletonList("keep-.*")))
                .translate();

        StructuredData user = input(Collections.singletonMap("groups", Arrays.asList("jira-dev", "jira-admins", "staff", "other")));
        assertEquals(Arrays.asList("jira-dev", "staff"), transformers.get("ATTR_GROUPS").transform(user).getValues());
        assertEquals(Collections.singletonList("keep-.*"), transformers.get("ATTR_GROUPS_TO_KEEP").transform(user).getValues());

        // A plain string as the attribute value counts as one value. "staff" matches no "jira-.*",
        // so the required-values rule drops the user.
        AttributeTransformationResult noRequiredGroup = transformers.get("ATTR_GROUPS").transform(input(Collections.singletonMap("groups", "staff")));
        assertTrue(noRequiredGroup.isDropAll());
    }

    @Test
    void regexRulesApplyTopDownAndTheFirstMatchWins() throws TransformationFailedException {
        RegexAndReplacementWrapper rules = new RegexAndReplacementWrapper(true, Arrays.asList(
                new RegexAndReplacement("(.*)@example\\.com", "$1"),
                new RegexAndReplacement(".*@.*", "external")), DropOption.NONE);
        AttributeTransformationConfig config = new AttributeTransformationConfig(Source.createSingle("mail"), GROUPS,
                new Transformations(true, rules, null, null), false, false);
        AttributeTransformationResult result = single(new AttributeTransformationConfigTranslator(Collections.singletonList(config)))
                .transform(input(Collections.singletonMap("mail", Arrays.asList("Ann@Example.com", "bob@other.org"))));
        // lower case runs before the rules
        assertEquals(Arrays.asList("ann", "external"), result.getValues());
    }

    @Test
    void aRunawayGroovyScriptIsStoppedAtItsTimeOut() throws InterruptedException {
        // The loop never ends on its own, so only the transformer's time limit can stop the call.
        AttributeTransformer loop = AttributeTransformationConfigTranslator.translate(
                new AttributeTransformationConfig(Source.createGroovy("while (true) { }"), GROUPS), false, null);
        long start = System.currentTimeMillis();
        TransformationFailedException e = assertThrows(TransformationFailedException.class, () -> loop.transform(StructuredData.create()));
        // The message names a 2000 ms limit, and the ten-second bound checks that the call
        // returned soon after it instead of waiting on the loop.
        assertTrue(e.getMessage().contains("took longer than 2000 ms"), e.getMessage());
        assertTrue(System.currentTimeMillis() - start < 10_000);

        // The pause gives the stopped script thread time to end before checking that no thread
        // named "retransform-groovy" is left.
        Thread.sleep(500);
        assertTrue(Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("retransform-groovy")),
                "the script's thread still runs");
    }

    @Test
    void aFieldCombinerJoinsFieldsAndAnAbsentFieldGivesNothing() throws TransformationFailedException {
        // Each placeholder in braces is a path into the input, and the literal space between them
        // is kept in the output.
        AttributeTransformer fullName = AttributeTransformationConfigTranslator.translate(
                new AttributeTransformationConfig(Source.createFieldCombiner("{profile.firstName} {profile.lastName}"), GROUPS), true, null);
        Map<String, Object> profile = new HashMap<>();
        profile.put("firstName", "Ann");
        profile.put("lastName", "Lee");
        assertEquals(Collections.singletonList("Ann Lee"),
                fullName.transform(StructuredData.create().put("profile", profile)).getValues());
        // With firstName absent, its placeholder becomes empty, so the leading space remains in "
        // Lee".
        assertEquals(Collections.singletonList(" Lee"),
                fullName.transform(StructuredData.create().put("profile", Collections.singletonMap("lastName", "Lee"))).getValues());
    }

    @Test
    void withExpressionsAKeyIsAPathBelowTheDefaultKeyAndWithoutItATopLevelName() throws TransformationFailedException {
        AttributeTransformationConfig config = new AttributeTransformationConfig(Source.createSingle("profile.login"), GROUPS);
        // The data holds both a nested login under "con" and a top-level key literally named
        // "profile.login", so each lookup mode finds a different value.
        StructuredData data = input(Collections.singletonMap("profile", Collections.singletonMap("login", "ann")))
                .put("profile.login", "literal");

        // With expressions and default key "con", the key resolves to con → profile → login, which
        // is "ann".
        assertEquals(Collections.singletonList("ann"), single(new AttributeTransformationConfigTranslator(Collections.singletonList(config)))
                .transform(data).getValues());
        // Without those settings the key is one top-level name and finds "literal".
        assertEquals(Collections.singletonList("literal"), new AttributeTransformationConfigTranslator(Collections.singletonList(config))
                .translate().get(GROUPS.getName()).transform(data).getValues());

        // A missing source value marks just this attribute for dropping and keeps the user.
        AttributeTransformationResult absent = single(new AttributeTransformationConfigTranslator(Collections.singletonList(config)))
                .transform(input(Collections.emptyMap()));
        assertTrue(absent.isDrop());
        assertFalse(absent.isDropAll());
    }
}
