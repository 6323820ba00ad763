/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.nodeinfo;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface NodeInfo {
    String shortName() default "";

    String nameTemplate() default "";

    InputType[] allowedUsageTypes() default {};

    NodeCycles cycles() default NodeCycles.CYCLES_UNSET;

    String cyclesRationale() default "";

    NodeSize size() default NodeSize.SIZE_UNSET;

    String sizeRationale() default "";
}
