/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.lir;

import jdk.vm.ci.meta.Constant;
import jdk.vm.ci.meta.JavaConstant;
import jdk.vm.ci.meta.Value;

/** Tests and casts of LIR values. */
public class LIRValueUtil {
    public static Variable asVariable(Value value) {
        return (Variable) value;
    }

    public static boolean isConstantValue(Value value) {
        return value instanceof ConstantValue;
    }

    public static Constant asConstant(Value value) {
        return ((ConstantValue) value).getConstant();
    }

    public static boolean isJavaConstant(Value value) {
        return isConstantValue(value) && asConstant(value) instanceof JavaConstant;
    }

    public static JavaConstant asJavaConstant(Value value) {
        return isJavaConstant(value) ? (JavaConstant) asConstant(value) : null;
    }
}
