package de.priritor.commons.validate.impl;

import de.priritor.commons.validate.api.ValidationResult;
import de.priritor.commons.validate.api.ValidationResultWithId;

/**
 * A validation result with the id of the object it belongs to; it shares the messages and children of the result
 * it is made from.
 */
public class ValidationResultWithIdImpl extends ValidationResultImpl implements ValidationResultWithId {

    private final String id;

    /**
     * The id is stored as given, with no null check. Messages and children are taken over by the
     * superclass copy constructor.
     */
    public ValidationResultWithIdImpl(ValidationResult validationResult, String id) {
        super(validationResult);
        this.id = id;
    }

    @Override
    public String getId() {
        return id;
    }
}
