/*
 * Creates trackers of type T for a given id, so callers choose the tracker class.
 */
package com.priritor.samlwrapper.api.tracker;

public interface SAMLAuthenticationTrackerFactory<T extends SAMLAuthenticationTracker> {

    T create(String id);
}
