// Host stand-in: marks a REST resource or method that answers without a logged-in user.
package com.atlassian.plugins.rest.common.security;

import java.lang.annotation.*;

@Target({ElementType.TYPE, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface AnonymousAllowed {
}
