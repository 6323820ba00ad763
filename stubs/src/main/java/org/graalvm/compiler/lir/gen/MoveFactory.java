/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.lir.gen;

import org.graalvm.compiler.lir.LIRInstruction;

import jdk.vm.ci.meta.AllocatableValue;
import jdk.vm.ci.meta.Constant;
import jdk.vm.ci.meta.Value;

/** Makes the LIR instructions that move values and load constants. */
public interface MoveFactory {
    boolean canInlineConstant(Constant constant);

    LIRInstruction createMove(AllocatableValue result, Value input);

    LIRInstruction createLoad(AllocatableValue result, Constant input);
}
