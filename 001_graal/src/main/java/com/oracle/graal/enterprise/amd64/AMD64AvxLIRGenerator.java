/*
 * Sets up the AVX LIR generator for AMD64 and hands the base generator three parts: a kind tool,
 * the vector arithmetic generator, and a move factory that wraps HotSpot's scalar move factory.
 * Vector constants reach createVectorLoad, which picks one of three load ops. Every other move
 * passes to the wrapped scalar factory.
 */
package com.oracle.graal.enterprise.amd64;

import com.oracle.graal.enterprise.simd.MoveFactoryWrapper;
import com.oracle.graal.enterprise.vectorlir2.AMD64VectorGenerator;
import com.oracle.graal.enterprise.vectorlir2.AllOnesLoadOp;
import com.oracle.graal.enterprise.vectorlir2.DataSectionLoadOp;
import com.oracle.graal.enterprise.vectorlir2.ZeroLoadOp;
import com.oracle.graal.enterprise.vectorplugins.VectorConstant;

import jdk.vm.ci.amd64.AMD64Kind;
import jdk.vm.ci.meta.AllocatableValue;

import org.graalvm.compiler.core.amd64.AMD64LIRGenerator;
import org.graalvm.compiler.hotspot.GraalHotSpotVMConfig;
import org.graalvm.compiler.hotspot.amd64.AMD64HotSpotMoveFactory;
import org.graalvm.compiler.hotspot.meta.HotSpotProviders;
import org.graalvm.compiler.lir.LIRInstruction;
import org.graalvm.compiler.lir.gen.LIRGenerationResult;
import org.graalvm.compiler.lir.gen.MoveFactory;

/**
 * The AMD64 LIR generator for CPUs with AVX: vector arithmetic through AMD64VectorGenerator, kinds
 * through AMD64HotSpotKindTool, and vector constants loaded by the vectorlir2 load ops.
 */
public class AMD64AvxLIRGenerator extends AMD64LIRGenerator {

    public AMD64AvxLIRGenerator(HotSpotProviders providers, GraalHotSpotVMConfig config, LIRGenerationResult lirGenRes) {
        // The scalar HotSpot move factory is wrapped, not replaced, so non-vector moves keep their
        // usual instructions.
        super(new AMD64HotSpotKindTool(), new AMD64VectorGenerator(null, null), new VectorMoveFactory(new AMD64HotSpotMoveFactory()), providers, lirGenRes);
    }

    /**
     * Loads a vector constant by clearing the register when it is all zeros, by setting all bits
     * when it is all ones, and otherwise from the data section; other moves go to the scalar
     * factory.
     */
    static final class VectorMoveFactory extends MoveFactoryWrapper {
        /**
         * The given factory becomes the fallback for every move that is not a vector constant
         * load.
         */
        VectorMoveFactory(MoveFactory scalarFactory) {
            super(scalarFactory);
        }

        @Override
        protected LIRInstruction createVectorLoad(AllocatableValue result, VectorConstant vector) {
            // All zeros is tested first and all ones second. Neither case builds a data-section
            // load, so only the remaining constants reach one.
            if (vector.isDefaultForKind()) {
                return new ZeroLoadOp(result, vector);
            } else if (VectorConstant.isAllOnes(vector)) {
                return new AllOnesLoadOp(result, vector);
            }
            // Any other constant is loaded from the data section. The cast requires the result's
            // platform kind to be an AMD64Kind, and its scalar kind, the kind of one element, is
            // passed along.
            return new DataSectionLoadOp(result, vector, ((AMD64Kind) result.getPlatformKind()).getScalar());
        }
    }
}
