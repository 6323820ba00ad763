/* Stand-in of the host compiler API, written from its callers in this project. */
package com.oracle.truffle.api.dsl;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a generated class with the class it was generated from. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface GeneratedBy {
    /**
     * Truffle's GeneratedBy also declares methodName; this stub omits it.
     */
    Class<?> value();
}
