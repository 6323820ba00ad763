/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.lir.amd64;

import java.util.function.UnaryOperator;

import org.graalvm.compiler.asm.amd64.AMD64Address;
import org.graalvm.compiler.lir.CompositeValue;

import jdk.vm.ci.code.RegisterValue;
import jdk.vm.ci.code.ValueUtil;
import jdk.vm.ci.meta.AllocatableValue;
import jdk.vm.ci.meta.Value;
import jdk.vm.ci.meta.ValueKind;

/** A memory operand of the LIR: a base value, an optional index value times a scale, and a displacement. */
public class AMD64AddressValue extends CompositeValue {
    private final AllocatableValue base;
    private final AllocatableValue index;
    private final int scale;
    private final int displacement;

    public AMD64AddressValue(ValueKind<?> kind, AllocatableValue base, int displacement) {
        // A missing index is null in this stub and the scale is a plain int factor, while the
        // library marks a missing index with Value.ILLEGAL and takes the scale as an enum.
        this(kind, base, null, 1, displacement);
    }

    public AMD64AddressValue(ValueKind<?> kind, AllocatableValue base, AllocatableValue index, int scale, int displacement) {
        super(kind);
        this.base = base;
        this.index = index;
        this.scale = scale;
        this.displacement = displacement;
    }

    @Override
    public CompositeValue forEachComponent(UnaryOperator<Value> proc) {
        return new AMD64AddressValue(getValueKind(), (AllocatableValue) proc.apply(base), index == null ? null : (AllocatableValue) proc.apply(index), scale, displacement);
    }

    public AMD64Address toAddress() {
        return new AMD64Address(ValueUtil.asRegister(base), index == null ? null : ValueUtil.asRegister(index), scale, displacement);
    }

    private static Object name(Value value) {
        return value instanceof RegisterValue ? ((RegisterValue) value).getRegister() : value;
    }

    @Override
    public String toString() {
        return "[" + name(base) + (index == null ? "" : "+" + name(index) + "*" + scale) + (displacement == 0 ? "" : (displacement > 0 ? "+" : "") + displacement) + "]";
    }
}
