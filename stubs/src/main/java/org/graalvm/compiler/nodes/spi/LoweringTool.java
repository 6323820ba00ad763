/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.nodes.spi;

import org.graalvm.compiler.nodes.FixedNode;
import org.graalvm.compiler.nodes.extended.AnchoringNode;
import org.graalvm.compiler.nodes.extended.GuardingNode;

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

    default GuardingNode createGuard(FixedNode before, org.graalvm.compiler.nodes.LogicNode condition, jdk.vm.ci.meta.DeoptimizationReason deoptReason, jdk.vm.ci.meta.DeoptimizationAction action) {
        throw new UnsupportedOperationException("guards are not created by the stand-in lowering");
    }
}
