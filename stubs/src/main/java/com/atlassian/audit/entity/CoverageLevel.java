// Host stand-in: the audit log's coverage levels, the ones the add-on names.
package com.atlassian.audit.entity;

public enum CoverageLevel {
    BASE
}
