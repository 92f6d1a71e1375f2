// Host stand-in: marks an entity getter that returns the entities of another type whose reference column points at this one.
package net.java.ao;

import java.lang.annotation.*;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface OneToMany {
}
