/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.phases.tiers;

import org.graalvm.compiler.phases.OptimisticOptimizations;
import org.graalvm.compiler.phases.util.Providers;

import jdk.vm.ci.meta.ProfilingInfo;

public class MidTierContext extends Providers {
    public MidTierContext(Providers copyFrom, TargetProvider target, OptimisticOptimizations optimisticOpts, ProfilingInfo profilingInfo) {
        // The last three arguments are dropped here; Graal keeps them.
        super(copyFrom);
    }
}
