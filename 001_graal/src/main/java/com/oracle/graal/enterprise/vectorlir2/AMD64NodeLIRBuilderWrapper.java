/*
 * Extends the AMD64 match rules without adding rules of its own. It only forwards the LIR
 * generator and offers a static lookup of the AVX register size for a value.
 */
package com.oracle.graal.enterprise.vectorlir2;

import jdk.vm.ci.meta.Value;

import org.graalvm.compiler.asm.amd64.AVXKind;
import org.graalvm.compiler.asm.amd64.AVXKind.AVXSize;
import org.graalvm.compiler.core.amd64.AMD64NodeMatchRules;
import org.graalvm.compiler.lir.gen.LIRGeneratorTool;

/**
 * The AMD64 node match rules of a builder whose generator emits vectors, the twin of the AArch64
 * VectorAArch64MatchRules.
 */
public class AMD64NodeLIRBuilderWrapper extends AMD64NodeMatchRules {

    public AMD64NodeLIRBuilderWrapper(LIRGeneratorTool gen) {
        super(gen);
    }

    /** The AVX register size that holds the value. */
    public static AVXSize avxSizeOf(Value value) {
        // The size is looked up by AVXKind from the value alone.
        return AVXKind.getRegisterSize(value);
    }
}
