/*
 * Single-method contract; the no-op implementation always answers false.
 */
package com.priritor.atlasplugins.samlsso;

public interface JiraServiceDeskDetector {
    
    boolean isJiraServiceDesk();
}
