// Replacement of a cloud directory's graph REST API and its token endpoint for tries and tests: what the azure user-sync connector calls, served from a DirectoryData.
package examplehost.directory;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Token and graph endpoints on one base URL (the connector's "azure endpoint" and "graph endpoint" both point at
 * {@link #getBaseUrl()}):
 * <ul>
 * <li>{@code POST /<tenant>/oauth2/v2.0/token}: client-credentials grant;</li>
 * <li>{@code GET /<v1.0|beta>/users}, {@code users/<id or userPrincipalName>}, {@code users/<id>/memberOf},
 * {@code users/<id>/transitiveMemberOf}, {@code users/<id>/manager}, {@code users/<id>/photos/<size>/$value},
 * {@code groups} (with {@code $filter} on securityEnabled, mailEnabled and groupTypes), {@code groups/<id>/members},
 * {@code groups/<id>/transitiveMembers}.</li>
 * </ul>
 * Lists come in pages of {@code $top} (default 100) with {@code @odata.nextLink}; {@code $select} narrows user
 * objects. Over the rate limit the answer is 429 with {@code Retry-After}. Users: {@code id}, {@code userPrincipalName}
 * (the user name), {@code mail}, {@code givenName}, {@code surname}, {@code displayName}, {@code accountEnabled} and
 * the attributes; groups are security groups unless their attributes say otherwise.
 */
public class AzureDirectoryServer extends DirectoryServer {

    private static final String USER_TYPE = "#microsoft.graph.user";
    private static final String GROUP_TYPE = "#microsoft.graph.group";
    private static final Pattern ANY_TERM = Pattern.compile("(\\w+)/any\\((\\w+):\\s*\\2 eq '([^']*)'\\)");
    private static final Pattern EQ_TERM = Pattern.compile("(\\w+) eq (true|false|null|'[^']*')");

    public AzureDirectoryServer(DirectoryData data) {
        super(data);
    }

    @Override
    protected void handle(Call call) throws IOException {
        if (call.segments.size() == 4 && call.segment(1).equals("oauth2") && call.segment(2).equals("v2.0")
                && call.segment(3).equals("token")) {
            if (data.tenant != null && !data.tenant.equals(call.segment(0))) {
                call.sendJson(400, oauthError("invalid_request", "Tenant '" + call.segment(0) + "' not found."));
                return;
            }
            clientCredentialsToken(call);
            return;
        }
        if (!Arrays.asList("v1.0", "beta").contains(call.segment(0)) || call.segments.size() < 2) {
            sendError(call, 400, "BadRequest", "Invalid version.");
            return;
        }
        if (!isValidAccessToken(bearerToken(call))) {
            sendError(call, 401, "InvalidAuthenticationToken", "Access token validation failure.");
            return;
        }
        if (!countRequest()) {
            long seconds = Math.max(1, Duration.between(Instant.now(), getRateLimitReset()).toSeconds() + 1);
            call.addHeader("Retry-After", String.valueOf(seconds));
            sendError(call, 429, "TooManyRequests", "Too many requests.");
            return;
        }
        // Only reads are served here: any method other than GET gets 405, whereas Graph also
        // accepts writes such as POST and PATCH on users and groups.
        if (!"GET".equals(call.method)) {
            sendError(call, 405, "Request_BadRequest", "Method not allowed.");
            return;
        }
        if (call.segment(1).equals("users")) {
            users(call);
        } else if (call.segment(1).equals("groups")) {
            groups(call);
        } else {
            sendError(call, 400, "BadRequest", "Resource not found for the segment '" + call.segment(1) + "'.");
        }
    }

    private void users(Call call) throws IOException {
        // The user list ignores $filter and returns every user, whereas Graph applies $filter to
        // users as well.
        if (call.segments.size() == 2) {
            List<Object> users = new ArrayList<>();
            for (DirectoryData.User user : data.users) {
                users.add(userJson(user, call, false));
            }
            sendPage(call, users);
            return;
        }
        DirectoryData.User user = findUser(call.segment(2));
        if (user == null) {
            notFound(call, call.segment(2));
            return;
        }
        String relation = call.segment(3);
        if (relation == null) {
            call.sendJson(200, userJson(user, call, false));
        } else if (relation.equals("memberOf") || relation.equals("transitiveMemberOf")) {
            List<DirectoryData.Group> groups = relation.equals("memberOf") ? data.directGroupsOf(user.id) : data.transitiveGroupsOf(user.id);
            List<Object> objects = new ArrayList<>();
            for (DirectoryData.Group group : groups) {
                objects.add(groupJson(group, true));
            }
            sendPage(call, objects);
        } else if (relation.equals("manager")) {
            DirectoryData.User manager = user.manager == null ? null : data.user(user.manager);
            if (manager == null) {
                notFound(call, "manager");
                return;
            }
            call.sendJson(200, userJson(manager, call, true));
        } else if (relation.equals("photos") && call.segments.size() == 6 && call.segment(5).equals("$value")) {
            if (user.photo == null) {
                sendError(call, 404, "ImageNotFound", "Exception of type 'ImageNotFoundException' was thrown.");
                return;
            }
            call.addHeader("ETag", "W/\"" + sha256(user.photo) + "\"");
            // The size segment is ignored, so every size gets the same stored bytes, and the type
            // is guessed from the "PN" of the PNG signature, with anything else labelled JPEG;
            // Graph serves the requested size in the photo's own type.
            call.send(200, user.photo.length > 3 && user.photo[1] == 'P' && user.photo[2] == 'N' ? "image/png" : "image/jpeg", user.photo);
        } else {
            sendError(call, 400, "BadRequest", "Resource not found for the segment '" + relation + "'.");
        }
    }

    private void groups(Call call) throws IOException {
        if (call.segments.size() == 2) {
            List<Object> groups = new ArrayList<>();
            for (DirectoryData.Group group : data.groups) {
                // $select is not applied to groups, which always carry all their properties,
                // whereas Graph narrows group objects by $select as well.
                Map<String, Object> json = groupJson(group, false);
                try {
                    if (matches(call.param("$filter"), json)) {
                        groups.add(json);
                    }
                } catch (IllegalArgumentException e) {
                    sendError(call, 400, "BadRequest", "Invalid filter clause: " + e.getMessage());
                    return;
                }
            }
            sendPage(call, groups);
            return;
        }
        DirectoryData.Group group = data.group(call.segment(2));
        if (group == null) {
            notFound(call, call.segment(2));
            return;
        }
        String relation = call.segment(3);
        if (relation == null) {
            call.sendJson(200, groupJson(group, false));
        } else if (relation.equals("members") || relation.equals("transitiveMembers")) {
            boolean transitive = relation.equals("transitiveMembers");
            List<Object> objects = new ArrayList<>();
            for (DirectoryData.User user : transitive ? data.transitiveMembersOf(group) : data.directMembersOf(group)) {
                objects.add(userJson(user, call, true));
            }
            List<DirectoryData.Group> subGroups = new ArrayList<>();
            if (transitive) {
                subGroups.addAll(data.descendantsOf(group));
            } else {
                group.subGroups.stream().map(data::group).filter(Objects::nonNull).forEach(subGroups::add);
            }
            for (DirectoryData.Group subGroup : subGroups) {
                objects.add(groupJson(subGroup, true));
            }
            sendPage(call, objects);
        } else {
            sendError(call, 400, "BadRequest", "Resource not found for the segment '" + relation + "'.");
        }
    }

    /** One page of the list from {@code $skiptoken} on, with the link to the next page when there is one. */
    private void sendPage(Call call, List<Object> all) throws IOException {
        // $skiptoken is a plain numeric offset into the list and $top has no upper bound here;
        // Graph's skip token is an opaque string, and Graph caps $top (999 for users and groups).
        int offset = intParam(call, "$skiptoken", 0);
        int size = intParam(call, "$top", defaultPageSize(100));
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("@odata.context", getBaseUrl() + "/" + call.segment(0) + "/$metadata");
        if (offset + size < all.size()) {
            body.put("@odata.nextLink", call.urlWith("$skiptoken", String.valueOf(offset + size)));
        }
        body.put("value", page(all, offset, size));
        call.sendJson(200, body);
    }

    private DirectoryData.User findUser(String idOrName) {
        for (DirectoryData.User user : data.users) {
            if (user.id.equals(idOrName) || (user.userName != null && user.userName.equalsIgnoreCase(idOrName))) {
                return user;
            }
        }
        return null;
    }

    private Map<String, Object> userJson(DirectoryData.User user, Call call, boolean typed) {
        Map<String, Object> json = new LinkedHashMap<>();
        if (typed) {
            json.put("@odata.type", USER_TYPE);
        }
        json.put("id", user.id);
        json.put("accountEnabled", user.active);
        json.put("displayName", user.displayName());
        json.put("givenName", user.givenName);
        json.put("surname", user.familyName);
        json.put("mail", user.email);
        json.put("userPrincipalName", user.userName);
        json.putAll(user.attributes);
        String select = call.param("$select");
        if (select != null && !select.isEmpty()) {
            Set<String> selected = new HashSet<>(Arrays.asList(select.split(",")));
            json.keySet().removeIf(name -> !selected.contains(name) && !name.equals("id") && !name.equals("@odata.type"));
        }
        return json;
    }

    private static Map<String, Object> groupJson(DirectoryData.Group group, boolean typed) {
        Map<String, Object> json = new LinkedHashMap<>();
        if (typed) {
            json.put("@odata.type", GROUP_TYPE);
        }
        json.put("id", group.id);
        json.put("displayName", group.name);
        json.put("mail", group.email);
        // mailEnabled, securityEnabled and groupTypes take a security group's values unless the
        // group's attributes override them; Graph reports each group's own values.
        json.put("mailEnabled", false);
        json.put("securityEnabled", true);
        json.put("groupTypes", Collections.emptyList());
        json.putAll(group.attributes);
        return json;
    }

    /**
     * The OData filter the connector sends: parenthesised clauses joined by "or", each of terms joined by "and",
     * a term being {@code property eq value} or {@code property/any(c:c eq 'value')}.
     */
    static boolean matches(String filter, Map<String, Object> object) {
        // Only eq on true, false, null or a quoted string and the any(c:c eq '...') form are
        // understood; any other term, such as ne, startswith or in, throws and becomes a 400,
        // though Graph accepts those operators.
        if (filter == null || filter.isBlank()) {
            return true;
        }
        for (String clause : splitTopLevel(filter.trim(), " or ")) {
            boolean all = true;
            for (String term : splitTopLevel(unwrap(clause.trim()), " and ")) {
                all &= term(unwrap(term.trim()), object);
            }
            if (all) {
                return true;
            }
        }
        return false;
    }

    private static boolean term(String term, Map<String, Object> object) {
        Matcher any = ANY_TERM.matcher(term);
        if (any.matches()) {
            Object values = object.get(any.group(1));
            return values instanceof Collection && ((Collection<?>) values).contains(any.group(3));
        }
        Matcher eq = EQ_TERM.matcher(term);
        if (eq.matches()) {
            String literal = eq.group(2);
            Object value = object.get(eq.group(1));
            if (literal.equals("null")) {
                return value == null;
            }
            if (literal.startsWith("'")) {
                return literal.substring(1, literal.length() - 1).equals(value);
            }
            return Boolean.valueOf(literal).equals(value);
        }
        throw new IllegalArgumentException(term);
    }

    private static List<String> splitTopLevel(String text, String separator) {
        List<String> parts = new ArrayList<>();
        int depth = 0;
        int start = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '(') {
                depth++;
            } else if (c == ')') {
                depth--;
            } else if (depth == 0 && text.startsWith(separator, i)) {
                parts.add(text.substring(start, i));
                start = i + separator.length();
                i = start - 1;
            }
        }
        parts.add(text.substring(start));
        return parts;
    }

    /** Drops parentheses around the whole text. */
    private static String unwrap(String text) {
        while (text.startsWith("(") && text.endsWith(")") && balanced(text.substring(1, text.length() - 1))) {
            text = text.substring(1, text.length() - 1).trim();
        }
        return text;
    }

    private static boolean balanced(String text) {
        int depth = 0;
        for (char c : text.toCharArray()) {
            depth += c == '(' ? 1 : c == ')' ? -1 : 0;
            if (depth < 0) {
                return false;
            }
        }
        return depth == 0;
    }

    private static void notFound(Call call, String resource) throws IOException {
        sendError(call, 404, "Request_ResourceNotFound", "Resource '" + resource + "' does not exist or one of its queried reference-property objects are not present.");
    }

    private static void sendError(Call call, int status, String code, String message) throws IOException {
        Map<String, Object> error = new LinkedHashMap<>();
        error.put("code", code);
        error.put("message", message);
        call.sendJson(status, Collections.singletonMap("error", error));
    }

    private static String sha256(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes)).substring(0, 16);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
