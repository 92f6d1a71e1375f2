// Host stand-in: the confluence-compat library's mark of a REST method allowed while Confluence is read-only.
package com.atlassian.confluence.compat.api.service.accessmode;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.TYPE})
public @interface ReadOnlyAccessAllowed {
}
