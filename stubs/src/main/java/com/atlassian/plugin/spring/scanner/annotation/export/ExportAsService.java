// Host stand-in: the spring-scanner annotation that exports a component to other add-ons; the example host needs nothing for it.
package com.atlassian.plugin.spring.scanner.annotation.export;

import java.lang.annotation.*;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface ExportAsService {
    Class<?>[] value() default {};
}
