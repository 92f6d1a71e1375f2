// Host stand-in: active-objects schema annotation on an entity accessor: the column may not be null.
package net.java.ao.schema;

import java.lang.annotation.*;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface NotNull {
}
