/*
 * Supplies application details that do not depend on the host product, by returning an object
 * built from an empty map and an empty node set.
 */
package de.priritor.reconfigure.systeminformation;

import com.atlassian.plugin.spring.scanner.annotation.component.BambooComponent;
import com.atlassian.plugin.spring.scanner.annotation.component.BitbucketComponent;
import com.atlassian.plugin.spring.scanner.annotation.component.FecruComponent;

import de.priritor.reconfigure.api.SystemInformationApplication;
import de.priritor.reconfigure.api.SystemInformationApplicationProvider;

import java.util.HashMap;
import java.util.HashSet;

/**
 * Default implementation for SystemInformationApplicationProvider providing
 * information independent of the application type
 */
@BitbucketComponent
@BambooComponent
@FecruComponent
public class DefaultSystemInformationAplicationProvider implements SystemInformationApplicationProvider {

    @Override
    public SystemInformationApplication getSystemInformationApplication(){
        // Builds a new object on each call. With no entries, every string getter returns null,
        // getClustering returns false and getClusterNodes returns an empty set.
        return new SystemInformationApplicationImpl(new HashMap<String, String>(), new HashSet<String>());
    }
}
