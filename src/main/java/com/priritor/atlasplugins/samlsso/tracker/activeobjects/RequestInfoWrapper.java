package com.priritor.atlasplugins.samlsso.tracker.activeobjects;

import com.priritor.samlwrapper.api.tracker.RequestInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The JSON form of a tracker's request infos in its column: {"requestInfos": [...]}. A stored value without the
 * property reads as an empty list.
 */
public class RequestInfoWrapper {

    /**
     * The field name is the JSON key, so renaming it would stop existing column values from being
     * read into it.
     */
    public List<RequestInfo> requestInfos = new ArrayList<>();
}
