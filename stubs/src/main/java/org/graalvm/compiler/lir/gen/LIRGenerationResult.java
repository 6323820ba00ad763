/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.lir.gen;

import java.util.ArrayList;
import java.util.List;

import org.graalvm.compiler.lir.LIRInstruction;

import jdk.vm.ci.code.TargetDescription;

/** What LIR generation produces: the instructions, in order, for the target. */
public class LIRGenerationResult {
    private final TargetDescription target;
    private final List<LIRInstruction> lir = new ArrayList<>();

    public LIRGenerationResult(TargetDescription target) {
        this.target = target;
    }

    public TargetDescription getTarget() {
        return target;
    }

    /**
     * This is a plain mutable list, unlike the host class, which returns an LIR object organised
     * by blocks.
     */
    public List<LIRInstruction> getLIR() {
        return lir;
    }
}
