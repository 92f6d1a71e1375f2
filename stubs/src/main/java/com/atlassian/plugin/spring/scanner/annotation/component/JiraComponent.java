// Host stand-in: the spring-scanner annotation that marks a component for the jira product only.
package com.atlassian.plugin.spring.scanner.annotation.component;

import java.lang.annotation.*;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface JiraComponent {
    String value() default "";
}
