package com.priritor.samlwrapper.api.tracker;

/**
 * Something, mostly an exception, that carries the tracker of the attempt it belongs to.
 */
public interface WithTracker<T extends SAMLAuthenticationTracker> {

    /**
     * Implementations fix T, so callers get the concrete tracker type without casting.
     */
    T getTracker();
}
