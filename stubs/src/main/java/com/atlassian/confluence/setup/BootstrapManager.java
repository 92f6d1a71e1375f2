// Host stand-in: confluence's bootstrap manager, which knows the shared home.
package com.atlassian.confluence.setup;

import java.io.File;

public interface BootstrapManager {
    File getSharedHome();
}
