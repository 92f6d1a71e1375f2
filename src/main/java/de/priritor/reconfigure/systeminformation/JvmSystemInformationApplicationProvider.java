package de.priritor.reconfigure.systeminformation;

import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;

import de.priritor.reconfigure.api.SystemInformationApplication;
import de.priritor.reconfigure.api.SystemInformationApplicationProvider;

import java.lang.management.ManagementFactory;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * For jira and confluence: what the JVM itself tells, its input arguments; the database and cluster values, which
 * only the product's own system information service knows, stay empty.
 */
@JiraComponent
@ConfluenceComponent
public class JvmSystemInformationApplicationProvider implements SystemInformationApplicationProvider {

    @Override
    public SystemInformationApplication getSystemInformationApplication() {
        final Map<String, String> systemInfos = new HashMap<>();
        // Arguments are joined with single spaces, so [-Xmx2g, -Dx=1] gives "-Xmx2g -Dx=1". An
        // argument that itself contains a space cannot be told apart afterwards.
        systemInfos.put("jvmInputArguments", String.join(" ", ManagementFactory.getRuntimeMXBean().getInputArguments()));
        // Each call builds a new map and an empty set, so results from different calls share no
        // state.
        return new SystemInformationApplicationImpl(systemInfos, new HashSet<>());
    }
}
