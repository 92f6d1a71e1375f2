// Host stand-in: marks a servlet or resource that anyone may call.
package com.atlassian.annotations.security;

import java.lang.annotation.*;

@Target({ElementType.TYPE, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface UnrestrictedAccess {
}
