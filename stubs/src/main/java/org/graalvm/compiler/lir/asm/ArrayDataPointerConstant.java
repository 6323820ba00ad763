/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.lir.asm;

import java.util.Arrays;

import jdk.vm.ci.meta.Constant;

/** An array of primitive values placed in the data section; the value is the address of its first element. */
public class ArrayDataPointerConstant implements Constant {
    private final Object array;

    /**
     * The alignment argument is dropped in this stub, unlike the host class, which keeps it with
     * the data.
     */
    public ArrayDataPointerConstant(short[] array, int alignment) {
        this.array = array.clone();
    }

    @Override
    public boolean isDefaultForKind() {
        return false;
    }

    @Override
    public String toValueString() {
        return Arrays.toString((short[]) array);
    }

    @Override
    public String toString() {
        return toValueString();
    }
}
