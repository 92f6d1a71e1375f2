package com.priritor.samlwrapper.api;

import java.util.Collection;

/**
 * The ids of the SAML responses already taken, so that none is taken twice.
 */
public interface ResponseIDStore {

    /**
     * True when a response with this id was taken before, so it must be refused.
     */
    boolean contains(String id);

    void add(String id);

    Collection<String> getIds();

    /**
     * Forgets the ids kept longer than the given time.
     */
    void cleanup(long maxAgeInMilliseconds);
}
