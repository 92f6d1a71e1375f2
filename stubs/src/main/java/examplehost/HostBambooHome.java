// Example host: bamboo's home locator; this host has a home directory and no shared home.
package examplehost;

import com.atlassian.bamboo.setup.BambooHomeLocator;

import java.io.File;

public class HostBambooHome implements BambooHomeLocator {
    private final File home;

    public HostBambooHome(File home) {
        this.home = home;
    }

    @Override
    public String getHomePath() {
        return home.getAbsolutePath();
    }

    @Override
    public String getSharedHomePath() {
        return null;
    }
}
