/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.lir;

import jdk.vm.ci.meta.AllocatableValue;
import jdk.vm.ci.meta.Constant;

/** Roles of LIR instructions that the register allocator knows about. */
public class StandardOp {
    /** Loads a constant into its result. */
    public interface LoadConstantOp {
        Constant getConstant();

        AllocatableValue getResult();
    }

    /** Copies its input into its result. */
    public interface ValueMoveOp {
        AllocatableValue getInput();

        AllocatableValue getResult();
    }
}
