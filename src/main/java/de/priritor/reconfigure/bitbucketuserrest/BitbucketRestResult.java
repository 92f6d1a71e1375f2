/*
 * Holder with public final fields and no getters. BitbucketUserRest fills it from an application
 * user; NoNumericIdUserRest never creates one.
 */
package de.priritor.reconfigure.bitbucketuserrest;

/**
 * A user as the bitbucket frontend shows it.
 */
public class BitbucketRestResult {
    public final int id;
    public final String name;
    public final String displayName;
    public final String emailAddress;

    public BitbucketRestResult(final int id, final String name, final String displayName, final String emailAddress) {
        this.id = id;
        this.name = name;
        this.displayName = displayName;
        this.emailAddress = emailAddress;
    }
}
