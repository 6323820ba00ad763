/*
 * Extends the host's loop policy contract with one query, which the enterprise loop phases put to
 * an implementation for each candidate if.
 */
package com.oracle.graal.enterprise.policies;

import org.graalvm.compiler.nodes.IfNode;
import org.graalvm.compiler.nodes.loop.LoopEx;
import org.graalvm.compiler.nodes.loop.LoopPolicies;
import org.graalvm.compiler.nodes.spi.CoreProviders;

/**
 * Loop policies of the enterprise loop phases: besides the host's decisions, whether a loop may be
 * peeled (or inverted) at one of its ifs.
 */
public interface EnterpriseLoopPolicies extends LoopPolicies {
    boolean isPeelCandidate(LoopEx loop, IfNode ifNode, CoreProviders context);
}
