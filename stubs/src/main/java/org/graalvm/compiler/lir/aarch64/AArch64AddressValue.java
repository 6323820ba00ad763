/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.lir.aarch64;

import java.util.function.UnaryOperator;

import org.graalvm.compiler.lir.CompositeValue;

import jdk.vm.ci.code.RegisterValue;
import jdk.vm.ci.meta.AllocatableValue;
import jdk.vm.ci.meta.Value;
import jdk.vm.ci.meta.ValueKind;

/** A memory operand of the AArch64 LIR: a base value and a displacement, or a base and an index value shifted left. */
public class AArch64AddressValue extends CompositeValue {
    private final AllocatableValue base;
    private final AllocatableValue index;
    private final int shift;
    private final int displacement;

    public AArch64AddressValue(ValueKind<?> kind, AllocatableValue base, AllocatableValue index, int shift, int displacement) {
        super(kind);
        this.base = base;
        this.index = index;
        this.shift = shift;
        this.displacement = displacement;
    }

    @Override
    public CompositeValue forEachComponent(UnaryOperator<Value> proc) {
        return new AArch64AddressValue(getValueKind(), (AllocatableValue) proc.apply(base), index == null ? null : (AllocatableValue) proc.apply(index), shift, displacement);
    }

    /** The 64-bit name of an allocated general register. */
    private static String name(Value value) {
        return value instanceof RegisterValue ? "x" + ((RegisterValue) value).getRegister().name.substring(1) : value.toString();
    }

    @Override
    public String toString() {
        if (index != null) {
            return "[" + name(base) + ", " + name(index) + (shift == 0 ? "" : ", lsl #" + shift) + "]";
        }
        return "[" + name(base) + (displacement == 0 ? "" : ", #" + displacement) + "]";
    }
}
