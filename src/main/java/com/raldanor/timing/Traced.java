package com.raldanor.timing;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method whose calls are timed by {@link Timing} when profiling is on. The tag and the message may hold
 * JEXL expressions in curly braces ($0.., $this, $name, $return, $exception).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Traced {
    /**
     * Annotation values cannot be null, so the default tag is this marker string.
     */
    String tag() default "@@USE_METHOD_NAME";

    /**
     * No message by default.
     */
    String message() default "";
}
