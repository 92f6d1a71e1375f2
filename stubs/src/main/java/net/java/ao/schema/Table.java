// Host stand-in: active-objects schema annotation on an entity interface: the name of its table.
package net.java.ao.schema;

import java.lang.annotation.*;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface Table {
    String value();
}
