/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.lir;

import jdk.vm.ci.meta.Constant;
import jdk.vm.ci.meta.Value;
import jdk.vm.ci.meta.ValueKind;

/** A constant used directly as an LIR operand. */
public class ConstantValue extends Value {
    private final Constant constant;

    public ConstantValue(ValueKind<?> kind, Constant constant) {
        super(kind);
        this.constant = constant;
    }

    public Constant getConstant() {
        return constant;
    }

    @Override
    public String toString() {
        return constant.toValueString() + getKindSuffix();
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof ConstantValue && ((ConstantValue) obj).constant.equals(constant) && super.equals(obj);
    }

    @Override
    public int hashCode() {
        return constant.hashCode() * 13 + super.hashCode();
    }
}
