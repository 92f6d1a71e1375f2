// Host stand-in: active-objects schema annotation on the getter of an entity's key; value() names the key column.
package net.java.ao.schema;

import java.lang.annotation.*;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface PrimaryKey {
    String value() default "";
}
