// Host stand-in: active-objects schema annotation on an entity accessor: the key column is filled by the database with the next number.
package net.java.ao.schema;

import java.lang.annotation.*;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface AutoIncrement {
}
