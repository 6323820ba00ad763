/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.phases.common.inlining.policy;

import java.util.Map;

/** The host's default inlining policy, given optional per-call-site hints. */
public class GreedyInliningPolicy {
    /**
     * The hints are dropped here; Graal's policy keeps them.
     */
    public GreedyInliningPolicy(Map<?, Double> hints) {
    }
}
