// Host stand-in: SAL's authenticator types; a Result tells the outcome of an authentication.
package com.atlassian.sal.api.auth;

import java.security.Principal;

public interface Authenticator {
    abstract class Result {
        private final Principal principal;

        protected Result(Principal principal) {
            this.principal = principal;
        }

        public Principal getPrincipal() {
            return principal;
        }

        /** The principal was authenticated. */
        public static class Success extends Result {
            public Success(Principal principal) {
                super(principal);
            }
        }
    }
}
