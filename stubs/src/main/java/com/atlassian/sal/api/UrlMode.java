// Host stand-in: which form of the base URL is wanted.
package com.atlassian.sal.api;

public enum UrlMode {
    ABSOLUTE, CANONICAL, RELATIVE, RELATIVE_CANONICAL, AUTO
}
