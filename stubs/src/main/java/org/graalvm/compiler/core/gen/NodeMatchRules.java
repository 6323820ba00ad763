/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.core.gen;

import org.graalvm.compiler.lir.gen.LIRGeneratorTool;

/**
 * The rules by which the node-LIR builder emits groups of nodes as one instruction. The stand-in
 * builds no such groups: every rule declines, and each node is emitted by itself.
 */
public abstract class NodeMatchRules {
    /**
     * Ignores gen, which Graal's class keeps in a field.
     */
    protected NodeMatchRules(LIRGeneratorTool gen) {
    }
}
