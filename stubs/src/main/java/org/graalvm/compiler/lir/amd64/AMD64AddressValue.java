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

/** A memory operand of the LIR: a base value and a displacement. */
public class AMD64AddressValue extends CompositeValue {
    private final AllocatableValue base;
    private final int displacement;

    public AMD64AddressValue(ValueKind<?> kind, AllocatableValue base, int displacement) {
        super(kind);
        this.base = base;
        this.displacement = displacement;
    }

    @Override
    public CompositeValue forEachComponent(UnaryOperator<Value> proc) {
        return new AMD64AddressValue(getValueKind(), (AllocatableValue) proc.apply(base), displacement);
    }

    public AMD64Address toAddress() {
        return new AMD64Address(ValueUtil.asRegister(base), displacement);
    }

    @Override
    public String toString() {
        Object name = base instanceof RegisterValue ? ((RegisterValue) base).getRegister() : base;
        return "[" + name + (displacement == 0 ? "" : "+" + displacement) + "]";
    }
}
