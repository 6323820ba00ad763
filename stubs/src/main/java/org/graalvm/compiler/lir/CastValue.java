/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.lir;

import jdk.vm.ci.meta.AllocatableValue;
import jdk.vm.ci.meta.ValueKind;

/** Another view of an allocatable value under a different kind; it takes the underlying value's location. */
public class CastValue extends AllocatableValue {
    private final AllocatableValue underlyingValue;

    public CastValue(ValueKind<?> kind, AllocatableValue underlyingValue) {
        super(kind);
        this.underlyingValue = underlyingValue;
    }

    public AllocatableValue underlyingValue() {
        return underlyingValue;
    }

    @Override
    public String toString() {
        return underlyingValue + ":" + getValueKind();
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof CastValue && ((CastValue) obj).underlyingValue.equals(underlyingValue) && super.equals(obj);
    }

    @Override
    public int hashCode() {
        return underlyingValue.hashCode() * 7 + super.hashCode();
    }
}
