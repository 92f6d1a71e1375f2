package com.priritor.atlasplugins.samlsso.tracker.activeobjects;

import com.priritor.samlwrapper.api.tracker.ExceptionInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The JSON form of a tracker's exception infos in its column: {"exceptionInfos": [...]}. A stored value without the
 * property reads as an empty list.
 */
public class ExceptionInfoWrapper {

    /**
     * The field name is the JSON key, so renaming it would stop existing column values from being
     * read into it.
     */
    public List<ExceptionInfo> exceptionInfos = new ArrayList<>();
}
