// Host stand-in: the operations a directory may allow.
package com.atlassian.crowd.embedded.api;

public enum OperationType {
    CREATE_USER,
    CREATE_GROUP,
    DELETE_USER,
    DELETE_GROUP,
    UPDATE_USER,
    UPDATE_GROUP,
    UPDATE_USER_ATTRIBUTE,
    UPDATE_GROUP_ATTRIBUTE
}
