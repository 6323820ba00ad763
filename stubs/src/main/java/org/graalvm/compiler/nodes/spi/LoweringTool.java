/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.nodes.spi;

import org.graalvm.compiler.nodes.FixedNode;
import org.graalvm.compiler.nodes.extended.AnchoringNode;

/** What a node may ask while it is lowered. */
public interface LoweringTool extends CoreProviders {
    enum StandardLoweringStage implements LoweringStage {
        HIGH_TIER,
        MID_TIER,
        LOW_TIER
    }

    interface LoweringStage {
    }

    LoweringStage getLoweringStage();

    FixedNode lastFixedNode();

    AnchoringNode getCurrentGuardAnchor();
}
