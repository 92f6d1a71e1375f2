/*
 * Single-method contract; the implementation shown never reports a warning.
 */
package com.priritor.atlasplugins.samlsso;

public interface LogoutRedirectRecommendedWarningService {

       boolean isWarning();
}
