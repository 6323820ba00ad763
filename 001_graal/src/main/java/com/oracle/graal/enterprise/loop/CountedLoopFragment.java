/*
 * Unrolls a counted loop by splicing a duplicated copy of its body into the loop, so that each
 * trip through the loop runs the original segment and then the copy. Only loops whose counted body
 * begins at the loop header get this special placement; any other shape falls back to the generic
 * placement of the superclass. The original limit test is removed, so only the copy's test can
 * leave the loop. Values that flow out through the counted exit are rerouted to the copy's values
 * with new proxies.
 */
package com.oracle.graal.enterprise.loop;

import java.util.List;

import org.graalvm.collections.EconomicMap;
import org.graalvm.compiler.debug.DebugContext;
import org.graalvm.compiler.debug.GraalError;
import org.graalvm.compiler.graph.Node;
import org.graalvm.compiler.nodes.AbstractBeginNode;
import org.graalvm.compiler.nodes.FixedNode;
import org.graalvm.compiler.nodes.FixedWithNextNode;
import org.graalvm.compiler.nodes.IfNode;
import org.graalvm.compiler.nodes.LoopBeginNode;
import org.graalvm.compiler.nodes.LoopEndNode;
import org.graalvm.compiler.nodes.LoopExitNode;
import org.graalvm.compiler.nodes.PhiNode;
import org.graalvm.compiler.nodes.ProxyNode;
import org.graalvm.compiler.nodes.StructuredGraph;
import org.graalvm.compiler.nodes.ValueNode;
import org.graalvm.compiler.nodes.calc.CompareNode;
import org.graalvm.compiler.nodes.loop.CountedLoopInfo;
import org.graalvm.compiler.nodes.loop.LoopEx;
import org.graalvm.compiler.nodes.loop.LoopFragmentInside;
import org.graalvm.compiler.nodes.util.GraphUtil;

public class CountedLoopFragment extends LoopFragmentInside
{
    public CountedLoopFragment(LoopEx loop) {
        super(loop);
    }

    public CountedLoopFragment(CountedLoopFragment original) {
        super(original);
    }

    @Override
    public LoopFragmentInside duplicate() {
        // A copy is always made from an original fragment, never from another copy.
        assert !isDuplicate();
        return new CountedLoopFragment(this);
    }

    @Override
    protected CompareNode placeNewSegmentAndCleanup(LoopEx loop, EconomicMap<Node, Node> duplicates, EconomicMap<Node, Node> exitMap) {

        CountedLoopInfo info = loop.counted();
        LoopBeginNode loopBegin = loop.loopBegin();

        StructuredGraph graph = loopBegin.graph();

        IfNode limitTest = info.getLimitTest();
        IfNode duplicatedNode = (IfNode) getDuplicatedNode(limitTest);

        graph.getDebug().dump(DebugContext.DETAILED_LEVEL, graph, "After duplicating segment");

        // The splicing below assumes the counted body starts directly at the loop header.
        if (info.getBody() != loop.loopBegin()) {
            return super.placeNewSegmentAndCleanup(loop, duplicates, exitMap);
        }

        AbstractBeginNode trueBegin;
        AbstractBeginNode falseBegin;
        // Nodes anchored on the original test's branches are moved to the copy's branches first,
        // because killing the original test's control flow would otherwise take their anchors with
        // it.
        falseBegin = limitTest.falseSuccessor();
        for (Node anchored : falseBegin.anchored().snapshot()) {
            anchored.replaceFirstInput(falseBegin, duplicatedNode.falseSuccessor());
        }
        trueBegin = limitTest.trueSuccessor();
        for (Node anchored : trueBegin.anchored().snapshot()) {
            anchored.replaceFirstInput(trueBegin, duplicatedNode.trueSuccessor());
        }

        mergeEarlyLoopExits(graph, loopBegin, info, duplicates, loop);

        AbstractBeginNode clonedLoopBegin = (AbstractBeginNode) getDuplicatedNode(loopBegin);
        // Control that reached the original limit test now enters the duplicated segment instead.
        FixedWithNextNode limitPredecessor = (FixedWithNextNode) limitTest.predecessor();
        limitPredecessor.setNext(null);
        limitPredecessor.setNext(clonedLoopBegin);

        // The original loop end is moved behind the copy's last fixed node, and the copy's own
        // loop end is discarded.
        LoopEndNode singleLoopEnd = loop.loopBegin().getSingleLoopEnd();
        FixedWithNextNode endPredecessor = (FixedWithNextNode) singleLoopEnd.predecessor();
        FixedNode duplicatedLoopEnd = (FixedNode) getDuplicatedNode(singleLoopEnd);
        endPredecessor.setNext(null);
        ((FixedWithNextNode) getDuplicatedNode(endPredecessor)).setNext(singleLoopEnd);

        // Hook the previous exit to the exit of the duplicate.
        LoopExitNode countedExit = (LoopExitNode) loop.counted().getCountedExit();
        // This runs before any exit is rewired, because the duplicate lookups still depend on the
        // original structure.
        duplicateExitProxies(loop, countedExit, exitMap);
        LoopExitNode exitNode = countedExit;
        // The exit branch is detached so that killing the test does not also kill the counted exit
        // that is reused below.
        if (limitTest.trueSuccessor() == countedExit) {
            limitTest.setTrueSuccessor(null);
        } else {
            // It is an inverted loop test
            limitTest.setFalseSuccessor(null);
        }
        ((FixedWithNextNode) getDuplicatedNode(exitNode)).setNext(countedExit);
        GraphUtil.killCFG(limitTest);
        GraphUtil.killCFG(duplicatedLoopEnd);

        graph.getDebug().dump(DebugContext.DETAILED_LEVEL, graph, "After placing segment");
        // Detach our new loop exit.
        FixedWithNextNode exitPredecessor = (FixedWithNextNode) countedExit.predecessor();
        GraphUtil.unlinkFixedNode(exitPredecessor);
        exitPredecessor.safeDelete();

        // The caller gets the copy's comparison, which now alone decides when the loop ends.
        return ((CompareNode) duplicatedNode.condition());
    }

    private void duplicateExitProxies(LoopEx loop, LoopExitNode exit, EconomicMap<Node, Node> exitMap) {
        // Each proxy is replaced by one of the copy's value. Values defined above the loop are
        // kept. A value with no duplicate must be a header phi, whose value comes from exitMap.
        for (ProxyNode proxy : exit.proxies().snapshot()) {
            ValueNode duplicatedValue = (ValueNode) getDuplicatedNode(proxy.getOriginalNode());
            if (duplicatedValue == null) {
                if (loop.isOutsideLoop(proxy.getOriginalNode())) {
                    proxy.graph().getDebug().dump(DebugContext.VERY_DETAILED_LEVEL, proxy.graph(),
                            "Ignoring proxy rewrite of %s since input %s is above the loop", proxy, proxy.getOriginalNode());
                    continue;
                }
                assert proxy.getOriginalNode() instanceof PhiNode && ((PhiNode) proxy.getOriginalNode()).merge() == loop.loopBegin();
                duplicatedValue = (ValueNode) exitMap.get(proxy.getOriginalNode());
                assert duplicatedValue != null;
                GraalError.guarantee(duplicatedValue != null, "Must have a pendant for proxy %s but node is null", proxy);
            }
            ProxyNode newProxy = proxy.duplicateOn(exit, duplicatedValue);
            proxy.graph().getDebug().dump(DebugContext.VERY_DETAILED_LEVEL, proxy.graph(), "Creating new proxy %s for proxy %s", newProxy, proxy);
            proxy.replaceAtUsages(newProxy);
        }
    }
}
