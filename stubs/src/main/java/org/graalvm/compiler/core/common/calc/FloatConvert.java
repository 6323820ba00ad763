/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.core.common.calc;

import jdk.vm.ci.meta.JavaKind;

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
    F2D;

    /** The kind of the result, which the last letter of the name tells: I, L, F or D. */
    public JavaKind getResultKind() {
        switch (name().charAt(2)) {
            case 'I':
                return JavaKind.Int;
            case 'L':
                return JavaKind.Long;
            case 'F':
                return JavaKind.Float;
            default:
                return JavaKind.Double;
        }
    }
}
