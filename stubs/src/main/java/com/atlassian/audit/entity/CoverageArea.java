// Host stand-in: the audit log's coverage areas, the ones the add-on names.
package com.atlassian.audit.entity;

public enum CoverageArea {
    ECOSYSTEM
}
