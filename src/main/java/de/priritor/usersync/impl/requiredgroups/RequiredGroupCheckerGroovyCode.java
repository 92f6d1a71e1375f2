package de.priritor.usersync.impl.requiredgroups;

import de.priritor.commons.data.StructuredData;
import de.priritor.commons.util.JSONUtil;

import groovy.lang.Script;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Superclass that is used as a base for the groovy scripts. Any method in this class is callable from within the
 * groovy scripts.
 */
public abstract class RequiredGroupCheckerGroovyCode extends Script
{
    /**
     * A single static logger shared by all script instances, under this class's name.
     */
    protected static final Logger logger = LoggerFactory.getLogger(RequiredGroupCheckerGroovyCode.class);

    protected String asJson(Object data){
        return JSONUtil.asJson(data);
    }

    /**
     * Each concrete script provides this method. It receives the group as structured data and may
     * throw RequiredGroupCheckFailedException.
     */
    protected abstract boolean isRequiredGroup(StructuredData groupData) throws RequiredGroupCheckFailedException;

}
