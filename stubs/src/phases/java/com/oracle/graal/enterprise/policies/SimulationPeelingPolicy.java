/* Stand-in of a whole optimization that the tiers only construct: the simulation-based peeling policy, which peels no loop. */
package com.oracle.graal.enterprise.policies;

import org.graalvm.compiler.nodes.cfg.ControlFlowGraph;
import org.graalvm.compiler.nodes.loop.LoopEx;
import org.graalvm.compiler.nodes.spi.CoreProviders;

/** Peels a loop when a simulated peeling pays off; the other decisions are the base policy's. */
public class SimulationPeelingPolicy extends EnterpriseOptimizationOptions implements EnterpriseLoopPolicies {
    public SimulationPeelingPolicy(LoopPeelingSettings settings) {
    }

    @Override
    public boolean shouldPeel(LoopEx loop, ControlFlowGraph cfg, CoreProviders providers) {
        return false;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
