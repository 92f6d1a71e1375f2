package de.priritor.reconfigure.frontenddefinition;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.codehaus.jackson.io.JsonStringEncoder;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Resolves include directives in four fixed passes: file fragments, dynamic fragments, string
 * fragments, and JavaScript functions. Fragments produced by a later pass are not scanned for
 * earlier directive types.
 */
public class FrontendDefinitionLoader {

    /**
     * Static instance of object mapper, shared for all de/serialisation in this class.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper();

    private FrontendDefinitionLoader() {
        // prevent instantiation
    }

    /**
     * Replaces {@code {"includeFragment": "identifier"}} with the contents of the given fragment.
     */
    public static final Pattern INCLUDE_PATTERN = Pattern.compile("\\{[\\s]*\"includeFragment\"[\\s]*:[\\s]*\"([^\"]*)\"[\\s]*}");

    /**
     * Replaces {@code {"includeDynamicFragment": "identifier"}} with the contents of the given dynamic fragment.
     */
    public static final Pattern INCLUDE_DYNAMIC_PATTERN = Pattern.compile("\\{[\\s]*\"includeDynamicFragment\"[\\s]*:[\\s]*\"([^\"]*)\"[\\s]*}");

    /**
     * Replaces {@code {"includeFragmentAsString": "identifier"}} with a string. The string contains all
     * special characters encoded to be used within a json string.
     */
    public static final Pattern INCLUDE_STRING = Pattern.compile("\\{[\\s]*\"includeFragmentAsString\"[\\s]*:[\\s]*\"([^\"]*)\"[\\s]*}");

    /**
     * Replaces {@code {"includeJavascriptFunction": "identifier"}} with a javascript function Json.
     * The file must have a specific format with function foo(a1, a2) { ... } in a single file.
     */
    public static final Pattern INCLUDE_JAVASCRIPT_FUNCTION = Pattern.compile("\\{[\\s]*\"includeJavascriptFunction\"[\\s]*:[\\s]*\"([^\"]*)\"[\\s]*}");

    /**
     * Matches to whitespace + name + parameterlist + function body.
     */
    public static final Pattern JAVASCRIPT_FUNCTION = Pattern.compile(
            "^\\s*function\\s+([a-zA-Z][a-zA-Z0-9_]*)\\s*\\(([a-zA-Z0-9_, ]*)\\)\\s*\\{\\s*(.*)\\s*}\\s*$",
            Pattern.DOTALL
    );

    /**
     * Loads the frontend definition using the given string loader and resolves all includes.
     * @param filename the filename of the frontend definition, will be used to load the string
     * @param stringLoader the string loader used
     * @param dynamicFragmentProvider a {@link DynamicFragmentProvider} to provide fragments that are detected as
     *                                dynamic, using the {@code includeDynamicFragment} annotation in the json source
     * @return the frontend definition after resolving all includes
     */
    public static String loadFrontendDefinition(final String filename, final StringLoader stringLoader,
                                                @Nullable final DynamicFragmentProvider dynamicFragmentProvider) {
        // With no replacements, hash sequences are left in the text unchanged.
        return loadFrontendDefinition(filename, stringLoader, dynamicFragmentProvider, Collections.emptyMap());
    }

    /**
     * Like {@link #loadFrontendDefinition(String, StringLoader, DynamicFragmentProvider)}, but also replaces
     * sequences such as #INITIAL_URL# within the resulting string.
     * @param filename the filename (see {@link #loadFrontendDefinition(String, StringLoader, DynamicFragmentProvider)})
     * @param stringLoader the string loader  (see {@link #loadFrontendDefinition(String, StringLoader, DynamicFragmentProvider)})
     * @param dynamicFragmentProvider the dynamic provider (see {@link #loadFrontendDefinition(String, StringLoader, DynamicFragmentProvider)})
     * @param hashReplacements the replacements to use
     * @return the frontend definition, given the replacements for any {@code #ABC...#} sequence. If a sequence is not
     *      defined in the {@code hashReplacements}, the sequence is not replaced in the result.
     */
    public static String loadFrontendDefinition(final String filename, final StringLoader stringLoader,
                                                @Nullable final DynamicFragmentProvider dynamicFragmentProvider,
                                                final Map<String, String> hashReplacements) {
        final String data = stringLoader.load(filename);
        DynamicFragmentProvider newDynamicFragmentProvider = dynamicFragmentProvider;
        // A null provider is swapped for one that returns nothing, so dynamic includes become
        // message fragments instead of causing a NullPointerException.
        if (newDynamicFragmentProvider == null) {
            newDynamicFragmentProvider = new DynamicFragmentProvider.NullDynamicFragmentProvider();
        }
        // Both cycle-tracking sets start empty at the top level; the root filename itself is not
        // added to them.
        return doLoadFrontendDefinition(data, stringLoader, new HashSet<>(), newDynamicFragmentProvider, new HashSet<>(), hashReplacements);
    }

    /**
     * @param data the frontend definition to process
     * @param stringLoader the string loader
     * @param seenFilenames a Set of all filenames seen on the current stack. If any include directive is pointing to
     *                      a fragment that has already been seen, no infinite recursion may occur, therefore this
     *                      instance is checked
     * @param dynamicFragmentProvider a {@link DynamicFragmentProvider} to provide fragments that are detected as
     *                                dynamic, using the {@code includeDynamicFragment} annotation in the json source
     * @param seenDynamicIdentifiers a Set of all identifiers loaded within a dynamic fragment. Is only tracked
     *                               for dynamic fragments and does not contain the identifier if loaded from a
     *                               regular file.
     * @param hashReplacements the replacements using the {@code #ABC#} syntax
     * @return the data containing all references to include fragments replaced by the real fragments.
     *         Occurrences of already seen filenames, fragments that could not be loaded and errors are replaced by
     *         a message fragment.
     */
    private static String doLoadFrontendDefinition(final String data,
                                                   final StringLoader stringLoader,
                                                   final Set<String> seenFilenames,
                                                   final DynamicFragmentProvider dynamicFragmentProvider,
                                                   final Set<String> seenDynamicIdentifiers,
                                                   final Map<String, String> hashReplacements) {
        // Replacements run before any includes, and again on each recursively loaded fragment,
        // since every recursive call repeats this step.
        final String dataAfterHashReplacements = replaceHashReplacements(data, hashReplacements);

        // includeFragment
        final Matcher includeMatcher = INCLUDE_PATTERN.matcher(dataAfterHashReplacements);
        // StringBuffer is required because this Matcher appendReplacement overload accepts only a
        // StringBuffer.
        final StringBuffer sbForInclude = new StringBuffer();
        boolean foundIncludes = false;
        while (includeMatcher.find()) {
            foundIncludes = true;
            // The pattern always has exactly one group, so this check cannot fire with the current
            // patterns.
            if (includeMatcher.groupCount() != 1) {
                throw new FrontendDefinitionLoadException("no identifier found");
            }
            final String currentIdentifier = includeMatcher.group(1);
            // The seen set holds only the current include chain, so a file included twice side by
            // side is loaded twice; only a cycle is stopped.
            if (seenFilenames.contains(currentIdentifier)) {
                includeMatcher.appendReplacement(sbForInclude,
                        Matcher.quoteReplacement(createMessageFragment("Already seen filename " + currentIdentifier)));
                continue;
            }

            try {
                final String currentData = stringLoader.load(currentIdentifier);
                if (currentData == null) {
                    includeMatcher.appendReplacement(sbForInclude,
                            Matcher.quoteReplacement(createMessageFragment("Failed to load file " + currentIdentifier)));
                    continue;
                }
                // A copy is passed down so sibling includes do not see each other's files as
                // already seen.
                final Set<String> currentlySeenFilenames = new HashSet<>(seenFilenames);
                currentlySeenFilenames.add(currentIdentifier);

                // process recursively, because includeFragment statements may be present within the fragment
                final String dataToReplace = doLoadFrontendDefinition(currentData, stringLoader,
                        currentlySeenFilenames, dynamicFragmentProvider, seenDynamicIdentifiers, hashReplacements);
                // quoteReplacement is needed because fragment text may contain $ or \, which
                // appendReplacement would otherwise treat as group references.
                includeMatcher.appendReplacement(sbForInclude, Matcher.quoteReplacement(dataToReplace));

            } catch (final Exception e) {
                // Load errors are embedded as a paragraph so one bad fragment does not abort the
                // whole definition.
                includeMatcher.appendReplacement(sbForInclude,
                        Matcher.quoteReplacement(createMessageFragment(e.getMessage())));
            }
        }
        includeMatcher.appendTail(sbForInclude);
        // assign new data to variable
        final String dataAfterInclude = foundIncludes ? sbForInclude.toString() : dataAfterHashReplacements;

        // same stuff, but for dynamicIncludes
        // includeDynamicFragment
        final Matcher includeDynamicMatcher = INCLUDE_DYNAMIC_PATTERN.matcher(dataAfterInclude);
        final StringBuffer sbForDynamic = new StringBuffer();
        boolean foundDynamic = false;
        while (includeDynamicMatcher.find()) {
            foundDynamic = true;
            if (includeDynamicMatcher.groupCount() != 1) {
                throw new FrontendDefinitionLoadException("no identifier found");
            }
            final String currentIdentifier = includeDynamicMatcher.group(1);
            if (seenDynamicIdentifiers.contains(currentIdentifier)) {
                includeDynamicMatcher.appendReplacement(sbForDynamic,
                        Matcher.quoteReplacement(createMessageFragment("Already seen fragment identifier " + currentIdentifier)));
                continue;
            }

            // Dynamic fragments are not wrapped in a try block, so an exception from the provider
            // propagates out of the loader.
            final String currentData = dynamicFragmentProvider.provideFragment(currentIdentifier);
            if (currentData == null) {
                includeDynamicMatcher.appendReplacement(sbForDynamic,
                        Matcher.quoteReplacement(createMessageFragment("Failed to load dynamic fragment " + currentIdentifier)));
                continue;
            }


            // Only dynamic identifiers are added here; seenFilenames is passed through unchanged,
            // so dynamic and file cycles are tracked separately.
            final Set<String> currentlySeenDynamicIdentifiers = new HashSet<>(seenDynamicIdentifiers);
            currentlySeenDynamicIdentifiers.add(currentIdentifier);

            // process recursively, because include statements may be present within the fragment
            final String dataToReplace = doLoadFrontendDefinition(currentData, stringLoader, seenFilenames,
                    dynamicFragmentProvider, currentlySeenDynamicIdentifiers, hashReplacements);
            includeDynamicMatcher.appendReplacement(sbForDynamic, Matcher.quoteReplacement(dataToReplace));
        }
        includeDynamicMatcher.appendTail(sbForDynamic);
        final String dataAfterDynamic = foundDynamic ? sbForDynamic.toString() : dataAfterInclude;

        // same stuff, but for string,
        // includeFragmentAsString
        final Matcher includeStringMatcher = INCLUDE_STRING.matcher(dataAfterDynamic);
        final StringBuffer sbForString = new StringBuffer();
        boolean foundString = false;
        while (includeStringMatcher.find()) {
            foundString = true;
            if (includeStringMatcher.groupCount() != 1) {
                throw new FrontendDefinitionLoadException("no identifier found for string");
            }
            final String currentIdentifier = includeStringMatcher.group(1);
            if (seenFilenames.contains(currentIdentifier)) {
                includeStringMatcher.appendReplacement(sbForString,
                        Matcher.quoteReplacement(createMessageFragment("Already seen filename " + currentIdentifier)));
                continue;
            }

            try {
                final String currentData = stringLoader.load(currentIdentifier);
                if (currentData == null) {
                    includeStringMatcher.appendReplacement(sbForString,
                            Matcher.quoteReplacement(createMessageFragment("Failed to load file with string " + currentIdentifier)));
                    continue;
                }
                // no recursion is necessary, the resulting value is a json string, already escaped

                includeStringMatcher.appendReplacement(sbForString, Matcher.quoteReplacement(
                        objectMapper.writeValueAsString(currentData)));
            } catch (final Exception e) {
                includeStringMatcher.appendReplacement(sbForString,
                        Matcher.quoteReplacement(createMessageFragment(e.getMessage())));
            }
        }
        includeStringMatcher.appendTail(sbForString);
        // assign new data to variable
        final String dataAfterString = foundString ? sbForString.toString() : dataAfterDynamic;

        // includeJavascriptFunction
        final Matcher includeJavascriptFunctionMatcher = INCLUDE_JAVASCRIPT_FUNCTION.matcher(dataAfterString);
        final StringBuffer sbForJavascriptFunction = new StringBuffer();
        boolean foundJavascriptFunction = false;
        while (includeJavascriptFunctionMatcher.find()) {
            foundJavascriptFunction = true;
            if (includeJavascriptFunctionMatcher.groupCount() != 1) {
                throw new FrontendDefinitionLoadException("no identifier found for javascriptFunction");
            }
            final String currentIdentifier = includeJavascriptFunctionMatcher.group(1);
            // Only cycles of the current chain are checked; the function file itself is not
            // recursed into.
            if (seenFilenames.contains(currentIdentifier)) {
                includeJavascriptFunctionMatcher.appendReplacement(sbForJavascriptFunction,
                        Matcher.quoteReplacement(createMessageFragment("Already seen filename " + currentIdentifier)));
                continue;
            }

            try {
                final String currentData = stringLoader.load(currentIdentifier);
                if (currentData == null) {
                    includeJavascriptFunctionMatcher.appendReplacement(sbForJavascriptFunction,
                            Matcher.quoteReplacement(createMessageFragment("Failed to load file with javascriptFunction "
                                    + currentIdentifier)));
                    continue;
                }

                includeJavascriptFunctionMatcher.appendReplacement(
                        sbForJavascriptFunction,
                        Matcher.quoteReplacement(parseJavascriptFunctionFile(currentData)));
            } catch (final Exception e) {
                includeJavascriptFunctionMatcher.appendReplacement(
                        sbForJavascriptFunction,
                        Matcher.quoteReplacement(createMessageFragment(e.getMessage())));
            }
        }
        includeJavascriptFunctionMatcher.appendTail(sbForJavascriptFunction);
        // assign new data to variable, return it
        return foundJavascriptFunction ? sbForJavascriptFunction.toString() : dataAfterString;
    }

    /**
     * Turns "function f(a, b) { body }" into a JSON model with name f, args [a, b], and the
     * trimmed body; a file that does not match becomes a message fragment.
     */
    private static String parseJavascriptFunctionFile(final String fileContent) throws IOException {
        final Matcher matcher = JAVASCRIPT_FUNCTION.matcher(fileContent);
        if (!matcher.matches()) {
            return createMessageFragment("File does not match Javascript function file format required for" +
                    " automatic parsing. Please check the refapp or docs.");
        }
        final String name = matcher.group(1).trim();
        // An empty parameter list splits into one empty string, so a function with no parameters
        // gets args [""].
        final String[] args = matcher.group(2).split("\\s*,\\s*");
        final String code = matcher.group(3).trim();
        final JavascriptFunctionModel javascriptFunctionModel = new JavascriptFunctionModel(name, args, code);
        return objectMapper.writeValueAsString(javascriptFunctionModel);
    }

    /**
     * Replaces all hash sequences (#ABC...#) in a data string.
     * @param data The String to perform the replacements on
     * @param hashReplacements Replaces any sequence of "#ABC..#" with the value defined in the map. The sequence is
     *                   defined as everything between the hashbrackets, excluding them, so a sequence #ABC#
     *                   corresponds to a key of ABC in the Map
     * @return The data string after performing all replacements of all known hashReplacements.
     */
    private static String replaceHashReplacements(final String data, final Map<String, String> hashReplacements) {
        String newData = data;

        // Replacements run in map iteration order, and a value that contains another #KEY# may or
        // may not be replaced in turn, depending on that order.
        for (final Map.Entry<String, String> entry : hashReplacements.entrySet()) {
            final String key = '#' + entry.getKey() + '#';
            // Every occurrence is replaced literally, not as a regex; for example, key ABC with
            // value x turns "#ABC#/#ABC#" into "x/x".
            newData = newData.replace(key, entry.getValue());
        }

        return newData;
    }

    private static String createMessageFragment(final String content) {
        // Content is JSON-escaped, so a message containing quotes still yields a valid fragment.
        return "{ \"type\": \"paragraph\",\n \"content\": \"" + new String(JsonStringEncoder.getInstance().quoteAsString(String.valueOf(content))) + "\" }";
    }
}
