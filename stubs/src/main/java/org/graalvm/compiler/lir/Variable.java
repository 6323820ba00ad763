/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.lir;

import jdk.vm.ci.meta.AllocatableValue;
import jdk.vm.ci.meta.ValueKind;

/** A virtual register of the LIR, numbered in the order the generator created it. */
public class Variable extends AllocatableValue {
    public final int index;

    public Variable(ValueKind<?> kind, int index) {
        super(kind);
        this.index = index;
    }

    @Override
    public String toString() {
        return "v" + index + getKindSuffix();
    }

    @Override
    public int hashCode() {
        return 71 * super.hashCode() + index;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Variable && ((Variable) obj).index == index && super.equals(obj);
    }
}
