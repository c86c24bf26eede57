/*
 * Stand-in for the simulator's annotation library: marks a field or method that may hold or return
 * null. It has no effect at run time.
 */
package ej.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

@Target({ ElementType.FIELD, ElementType.METHOD })
public @interface Nullable {
}
