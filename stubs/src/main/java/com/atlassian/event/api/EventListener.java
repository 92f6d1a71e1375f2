// Host stand-in: marks a method that the event publisher calls for events of its parameter's type.
package com.atlassian.event.api;

import java.lang.annotation.*;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface EventListener {
}
