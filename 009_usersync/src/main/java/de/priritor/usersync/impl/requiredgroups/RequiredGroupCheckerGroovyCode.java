package de.priritor.usersync.impl.requiredgroups;

import de.priritor.commons.data.StructuredData;
import de.priritor.commons.util.JSONUtil;
import de.priritor.usersync.api.RequiredGroupChecker;

import groovy.lang.Script;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is used as a superclass for groovy scripts.
 */
public abstract class RequiredGroupCheckerGroovyCode extends Script
{
    /**
     * One static logger, named after this class, is shared by every script.
     */
    protected static final Logger logger = LoggerFactory.getLogger(RequiredGroupCheckerGroovyCode.class);

    /**
     * Convenience for scripts, for example to log group attributes as JSON.
     */
    protected String asJson(Object data) {
        return JSONUtil.asJson(data);
    }

    /**
     * this does nothing. just exists to provide the proper method signature for the compiler.
     */
    protected abstract boolean isRequiredGroup(StructuredData connectorGroupAttributes) throws RequiredGroupChecker.RequiredGroupCheckFailedException;
}
