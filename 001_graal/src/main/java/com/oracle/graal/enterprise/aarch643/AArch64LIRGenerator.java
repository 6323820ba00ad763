/*
 * Builds the AArch64 LIR generator with the SIMD wrappers as its arithmetic generator and move
 * factory. Vector operations and constants go through these wrappers, and all other generation
 * stays with the base generator.
 */
package com.oracle.graal.enterprise.aarch643;

import com.oracle.graal.enterprise.simd.LIRArithmeticWrapper;
import com.oracle.graal.enterprise.simd.MoveFactoryWrapper;

import org.graalvm.compiler.core.common.spi.LIRKindTool;
import org.graalvm.compiler.hotspot.GraalHotSpotVMConfig;
import org.graalvm.compiler.hotspot.meta.HotSpotProviders;
import org.graalvm.compiler.lir.gen.LIRGenerationResult;

/**
 * The AArch64 LIR generator for CPUs with Advanced SIMD: vector arithmetic through
 * LIRArithmeticWrapper and vector constants through MoveFactoryWrapper.
 */
public class AArch64LIRGenerator extends org.graalvm.compiler.core.aarch64.AArch64LIRGenerator {

    public AArch64LIRGenerator(LIRKindTool kindTool, LIRArithmeticWrapper arithmetic, MoveFactoryWrapper moveFactory, HotSpotProviders providers, GraalHotSpotVMConfig config,
                    LIRGenerationResult lirGenRes) {
        // The wrappers take the arithmetic and move-factory places of the base generator.
        super(kindTool, arithmetic, moveFactory, providers, lirGenRes);
    }
}
