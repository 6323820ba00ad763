/*
 * Stores the constant only to report it through LoadConstantOp, while the superclass emits the
 * clearing of the result register.
 */
package com.oracle.graal.enterprise.vectorlir2;

import jdk.vm.ci.meta.AllocatableValue;
import jdk.vm.ci.meta.Constant;

import org.graalvm.compiler.lir.LIRInstructionClass;
import org.graalvm.compiler.lir.StandardOp;
import org.graalvm.compiler.lir.amd64.vector.AMD64VectorClearOp;

import com.oracle.graal.enterprise.vectorplugins.VectorConstant;

/**
 * Loads an all-zero vector constant by clearing the result register.
 */
public final class ZeroLoadOp extends AMD64VectorClearOp implements StandardOp.LoadConstantOp {
    public static final LIRInstructionClass<ZeroLoadOp> TYPE = LIRInstructionClass.create(ZeroLoadOp.class);

    /**
     * Never handed to the superclass, so the emitted code does not depend on its contents.
     */
    private final VectorConstant constant;

    public ZeroLoadOp(AllocatableValue value, final VectorConstant constant) {
        super(TYPE, value);
        this.constant = constant;
    }

    @Override
    public AllocatableValue getResult() {
        // result is the register the superclass defines and clears.
        return result;
    }

    @Override
    public Constant getConstant() {
        return constant;
    }
}
