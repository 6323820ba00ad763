/*
 * Wraps another move factory so that vector constants get their own load instruction. They are
 * never inlined, and loading one goes through createVectorLoad, which a subclass can override.
 * Plain moves and all other constants pass through to the wrapped factory unchanged.
 */
package com.oracle.graal.enterprise.simd;

import com.oracle.graal.enterprise.vectorplugins.VectorConstant;

import jdk.vm.ci.meta.AllocatableValue;
import jdk.vm.ci.meta.Constant;
import jdk.vm.ci.meta.Value;

import org.graalvm.compiler.lir.LIRInstruction;
import org.graalvm.compiler.lir.gen.MoveFactory;

/**
 * Loads vector constants through AArch64VectorOps.VectorConstantLoad, or what a subclass's
 * {@link #createVectorLoad} gives, and hands every other move to the wrapped factory.
 */
public class MoveFactoryWrapper implements MoveFactory {
    private final MoveFactory wrapped;

    public MoveFactoryWrapper(MoveFactory wrapped) {
        this.wrapped = wrapped;
    }

    @Override
    public boolean canInlineConstant(Constant constant) {
        // A vector constant is refused before the wrapped factory is asked, so it always reaches
        // createLoad as a separate load into a register.
        return !(constant instanceof VectorConstant) && wrapped.canInlineConstant(constant);
    }

    @Override
    public LIRInstruction createMove(AllocatableValue result, Value input) {
        return wrapped.createMove(result, input);
    }

    @Override
    public LIRInstruction createLoad(AllocatableValue result, Constant input) {
        if (input instanceof VectorConstant) {
            return createVectorLoad(result, (VectorConstant) input);
        }
        return wrapped.createLoad(result, input);
    }

    /**
     * Override point for the target instruction; the default builds the AArch64 constant load.
     */
    protected LIRInstruction createVectorLoad(AllocatableValue result, VectorConstant vector) {
        return new AArch64VectorOps.VectorConstantLoad(result, vector);
    }
}
