// Host stand-in: the spring-scanner annotation that imports a host service of the bitbucket product.
package com.atlassian.plugin.spring.scanner.annotation.imports;

import java.lang.annotation.*;

@Target({ElementType.PARAMETER, ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface BitbucketImport {
    String value() default "";
}
