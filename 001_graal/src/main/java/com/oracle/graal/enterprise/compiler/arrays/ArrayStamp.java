/*
 * Abstract base for the stamps of allocated arrays, adding nothing to Stamp itself.
 */
package com.oracle.graal.enterprise.compiler.arrays;

import org.graalvm.compiler.core.common.type.Stamp;

/**
 * The stamp of the arrays that an allocation provides; each provider brings its own.
 */
public abstract class ArrayStamp extends Stamp {
    protected ArrayStamp() {
    }
}
