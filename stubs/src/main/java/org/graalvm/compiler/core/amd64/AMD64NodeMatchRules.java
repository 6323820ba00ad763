/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.core.amd64;

import org.graalvm.compiler.core.gen.NodeMatchRules;
import org.graalvm.compiler.lir.gen.LIRGeneratorTool;

/** The node match rules of AMD64. */
public class AMD64NodeMatchRules extends NodeMatchRules {
    /**
     * This holds no match rules, unlike Graal's.
     */
    public AMD64NodeMatchRules(LIRGeneratorTool gen) {
        super(gen);
    }
}
