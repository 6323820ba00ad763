/*
 * Reweights inlining for call sites whose callee graph method the Truffle compiler runtime reports
 * as a bytecode interpreter switch. Each override first runs the same test: the switch check holds
 * and the target is not a boundary. When it holds, call site and invocation weights grow with
 * rarity (and, for call sites, with size). The preparation factor drops to a tiny constant, and
 * the startup, frame, allocation and dispatch factors become zero. Otherwise weights stay 1 and
 * the cost factors fall back to the base class.
 */
package com.oracle.graal.enterprise.inliningcost;

import com.oracle.graal.enterprise.inlining.InlineCallSite;
import com.oracle.graal.enterprise.inlining.InlineTarget;
import com.oracle.graal.enterprise.inlining.InliningTreeNode;
import com.oracle.graal.phases.preciseinline.priorityinline.CallTreeNode;

import jdk.vm.ci.meta.ResolvedJavaMethod;

import org.graalvm.compiler.truffle.common.TruffleCompilerRuntime;

/**
 * Cost model that gives call sites in bytecode interpreter switch methods more weight and no extra
 * costs, unless the target is a boundary.
 */
public class BytecodeSwitchCostModel extends InlineCostModel {

    /**
     * Null when no Truffle runtime is available; both checks then answer false, so every method
     * takes its fallback result.
     */
    private final TruffleCompilerRuntime runtime = TruffleCompilerRuntime.getRuntimeIfAvailable();

    public BytecodeSwitchCostModel() {
    }

    /**
     * Asks the runtime about the method of the graph held by the node's callee.
     */
    private boolean isBytecodeInterpreterSwitch(CallTreeNode n) {
        if (runtime == null) {
            return false;
        }
        ResolvedJavaMethod m = n.getCallee().getGraph().method();
        return runtime.isBytecodeInterpreterSwitch(m);
    }

    /**
     * A target counts as a boundary when the runtime marks it as a bytecode interpreter switch
     * boundary or as a Truffle boundary. Call sites and tree nodes are both passed in here as an
     * InlineTarget.
     */
    private boolean isBoundaryTarget(InlineTarget inlineTarget) {
        if (runtime == null) {
            return false;
        }
        if (inlineTarget.getTargetMethod() == null) {
            // no single target method: treat as boundary
            return true;
        }
        ResolvedJavaMethod targetMethod = inlineTarget.getTargetMethod();
        return runtime.isBytecodeInterpreterSwitchBoundary(targetMethod) || runtime.isTruffleBoundary(targetMethod);
    }

    @Override
    public double getCallSiteWeight(InlineCallSite inlineCallSite) {
        if (isBytecodeInterpreterSwitch(inlineCallSite.getCallTreeNode()) && !isBoundaryTarget(inlineCallSite)) {
            final double fixedCost = 30.0;
            // Probability is clamped to [0.001, 1] before inverting, so hotness runs from 1 to
            // 1000. For example, probability 0.5 and size 200 give 30 * 2 * sqrt(4) = 120, and any
            // size up to 50 keeps the size factor at 1.
            final double hotnessCost = 1.0 / Math.min(1.0, Math.max(0.001, inlineCallSite.getProbability()));
            final double sizeFactor = Math.max(1.0, Math.sqrt(inlineCallSite.getSize() / 50.0));
            return fixedCost * hotnessCost * sizeFactor;
        }
        return 1.0;
    }

    @Override
    public double getInvocationWeight(InliningTreeNode inliningTreeNode) {
        if (isBytecodeInterpreterSwitch(inliningTreeNode.getCallTreeNode()) && !isBoundaryTarget(inliningTreeNode)) {
            final double fixedCost = 10.0;
            // Same clamp as the call site weight but with no size factor: probability 0.25 gives
            // 10 * 4 = 40, and probability 0 gives 10 * 1000.
            final double hotnessCost = 1.0 / Math.min(1.0, Math.max(0.001, inliningTreeNode.getProbability()));
            return fixedCost * hotnessCost;
        }
        return 1.0;
    }

    @Override
    public boolean forbidsInlining(InliningTreeNode inliningTreeNode) {
        return false;
    }

    @Override
    public double getPreparationCost(InlineCallSite inlineCallSite) {
        if (isBytecodeInterpreterSwitch(inlineCallSite.getCallTreeNode()) && !isBoundaryTarget(inlineCallSite)) {
            // Unlike the other factors, preparation is scaled down to 0.0002 rather than set to
            // zero.
            return 0.0002;
        }
        return super.getPreparationCost(inlineCallSite);
    }

    @Override
    public double getStartupCost(InlineCallSite inlineCallSite) {
        if (isBytecodeInterpreterSwitch(inlineCallSite.getCallTreeNode()) && !isBoundaryTarget(inlineCallSite)) {
            // A zero factor here makes the product zero in a CompositeCostModel that includes this
            // model, whatever finite factors the other members give.
            return 0;
        }
        return super.getStartupCost(inlineCallSite);
    }

    @Override
    public double getFrameCost(InlineCallSite inlineCallSite) {
        if (isBytecodeInterpreterSwitch(inlineCallSite.getCallTreeNode()) && !isBoundaryTarget(inlineCallSite)) {
            return 0;
        }
        return super.getFrameCost(inlineCallSite);
    }

    @Override
    public double getAllocationCost(InlineCallSite inlineCallSite) {
        if (isBytecodeInterpreterSwitch(inlineCallSite.getCallTreeNode()) && !isBoundaryTarget(inlineCallSite)) {
            return 0;
        }
        return super.getAllocationCost(inlineCallSite);
    }

    @Override
    public double getDispatchCost(InlineCallSite inlineCallSite) {
        if (isBytecodeInterpreterSwitch(inlineCallSite.getCallTreeNode()) && !isBoundaryTarget(inlineCallSite)) {
            return 0;
        }
        return super.getDispatchCost(inlineCallSite);
    }
}
