/*
 * Generates random test users from name and group lists that are read from JSON classpath files
 * when the class loads. createFakeUsers draws one group pool and then builds each user with
 * createFakeUser. It records every returned USERID, so later users with the same name get a
 * numeric suffix instead of a duplicate. Each user is a structured map with USERID, Unique_ID,
 * EMAIL, FULLNAME and a random subset of the pool as GROUPS.
 */
package de.priritor.usersync.builtin.testconnector;

import de.priritor.atlasuser.api.CancelHandle;
import de.priritor.commons.data.ListStructuredData;
import de.priritor.commons.data.MapStructuredData;
import de.priritor.commons.data.StructuredData;
import de.priritor.commons.util.ClasspathUtil;
import de.priritor.commons.util.JSONUtil;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.UUID;

public class TestUserCreator {
    private TestUserCreator() {}

    private static final Random random = new SecureRandom();

    /**
     * These lists are loaded once at class initialisation, and the nextInt(size()) calls below
     * throw if any of them is empty.
     */
    public static final List<String> GROUPS = Collections.unmodifiableList(JSONUtil.fromJson(ClasspathUtil.readFromClasspath("/testdata/rockbands.json"), List.class));
    public static final List<String> FIRST_NAMES = Collections.unmodifiableList(JSONUtil.fromJson(ClasspathUtil.readFromClasspath("/testdata/firstnames.json"), List.class));
    public static final List<String> LAST_NAMES = Collections.unmodifiableList(JSONUtil.fromJson(ClasspathUtil.readFromClasspath("/testdata/lastnames.json"), List.class));

    public static ListStructuredData createFakeUsers(int count, int groupCount, String emailDomain, CancelHandle cancelHandle) {
        Collection<String> existingNames = new HashSet<>();
        ListStructuredData fakeUserList = StructuredData.create(new ArrayList<>()).asList();
        // Groups are drawn with replacement, so the pool can hold the same name twice; a
        // groupCount of zero gives every user an empty GROUPS list.
        List<String> groupNames = createFakeGroups(groupCount);

        for (int i = 0; i < count; i++) {
            MapStructuredData fakeUser = createFakeUser(existingNames, groupNames, emailDomain, cancelHandle);
            existingNames.add(fakeUser.get("USERID").asString());
            fakeUserList.add(fakeUser);
        }

        return fakeUserList;
    }

    public static MapStructuredData createFakeUser(Collection<String> existingUsernames, List<String> groupNames, String emailDomain, CancelHandle cancelHandle) {
        String uniqueId = UUID.randomUUID().toString();
        String firstname, lastname, initialUsername, username, email, fullName;
        firstname = FIRST_NAMES.get(random.nextInt(FIRST_NAMES.size()));
        lastname = LAST_NAMES.get(random.nextInt(LAST_NAMES.size()));
        // Only these seven characters are stripped after lowercasing, so spaces and hyphens
        // survive: "Anne-Marie" and "O'Neil" give "anne-marie.oneil".
        initialUsername= (firstname + "." + lastname).toLowerCase().replace("+", "").replace(",", "").replace("\\", "").replace("<", "").replace(">", "").replace("\'", "").replace("\"","");
        MapStructuredData connectorAttributes = StructuredData.create();
        int suffix = 1;
        username = initialUsername;
        // Tries the plain name first, then suffixes 1, 2 and so on. With "a.b" and "a.b1" taken,
        // the result is "a.b2". A cancellation during the search returns the map while it is still
        // empty.
        while (existingUsernames.contains(username)) {
            if (cancelHandle.isCancelled()) {
                return connectorAttributes;
            }
            username = initialUsername + suffix;
            suffix++;
        }
        email = username + "@" + emailDomain;
        fullName = firstname + " " + lastname;
        List<String> groups = new ArrayList<>();
        // Each pool entry is kept independently with probability one half, so a user may end up
        // with no groups at all.
        for (String group : groupNames) {
            if (random.nextBoolean()) {
                groups.add(group);
            }
        }
        connectorAttributes.put("USERID", username);
        connectorAttributes.put("Unique_ID", uniqueId);
        connectorAttributes.put("EMAIL", email);
        connectorAttributes.put("FULLNAME", fullName);
        connectorAttributes.put("GROUPS", groups);
        return connectorAttributes;
    }

    public static List<String> createFakeGroups(int count) {
        List<String> ret = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            ret.add(GROUPS.get(random.nextInt(GROUPS.size())));
        }
        return ret;
    }
}
