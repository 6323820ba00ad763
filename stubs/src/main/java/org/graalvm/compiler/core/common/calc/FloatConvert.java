/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.core.common.calc;

/** Conversions between integer and floating-point kinds. */
public enum FloatConvert {
    F2I,
    D2I,
    F2L,
    D2L,
    I2F,
    L2F,
    D2F,
    I2D,
    L2D,
    F2D
}
