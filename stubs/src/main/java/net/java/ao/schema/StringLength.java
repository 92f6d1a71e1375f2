// Host stand-in: active-objects schema annotation on a string accessor: the column's length, or UNLIMITED for a large text.
package net.java.ao.schema;

import java.lang.annotation.*;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface StringLength {
    int UNLIMITED = -1;

    int value();
}
