/*
 * Gives a read-only view of one AuthenticationTracker. Each getter reads the wrapped tracker at
 * call time, so the view follows later changes to it. Two shared comparators sort views by
 * creation or last-modified time.
 */
package com.priritor.atlasplugins.samlsso.tracker;

import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;

import java.util.Comparator;

public class AuthenticationTrackerInfo {
  private final AuthenticationTracker tracker;
  public AuthenticationTrackerInfo(AuthenticationTracker tracker) {
    this.tracker = tracker;
  }

  public String getTrackerId() {
    return tracker.getTrackerId();
  }


  public SAMLAuthenticationTracker.Status getStatus() {
    return tracker.getStatus();
  }


  public SAMLAuthenticationTracker.SamlStatus getSamlStatus() {
    return tracker.getSamlStatus();
  }


  public Long getCreated() {
    return tracker.getCreated();
  }

  public Long getLastModified() {
    return tracker.getLastModified();
  }

  public String getUserId() {
    return tracker.getUserId();
  }


  /**
   * The comparators hold no state, so one shared instance of each can serve every caller and every
   * sort.
   */
  public static final ByLastModifiedComparator byLastModifiedComparator = new ByLastModifiedComparator();
  public static final ByCreatedComparator byCreatedComparator = new ByCreatedComparator();

  public static class ByLastModifiedComparator implements Comparator<AuthenticationTrackerInfo> {
    @Override
    public int compare(AuthenticationTrackerInfo o1, AuthenticationTrackerInfo o2) {
      // Uses Long.compareTo, so earlier timestamps sort first. If either tracker has a null
      // timestamp, unboxing throws NullPointerException.
      return o1.getLastModified().compareTo(o2.getLastModified());
    }
  }

  public static class ByCreatedComparator implements Comparator<AuthenticationTrackerInfo> {
    @Override
    public int compare(AuthenticationTrackerInfo o1, AuthenticationTrackerInfo o2) {
      return o1.getCreated().compareTo(o2.getCreated());
    }
  }
}
