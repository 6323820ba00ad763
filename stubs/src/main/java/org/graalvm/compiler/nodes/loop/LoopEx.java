/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.nodes.loop;

import java.util.ArrayList;
import java.util.List;

import org.graalvm.collections.EconomicMap;
import org.graalvm.collections.Equivalence;
import org.graalvm.compiler.core.common.cfg.Loop;
import org.graalvm.compiler.graph.Node;
import org.graalvm.compiler.nodes.AbstractBeginNode;
import org.graalvm.compiler.nodes.FixedNode;
import org.graalvm.compiler.nodes.IfNode;
import org.graalvm.compiler.nodes.LoopBeginNode;
import org.graalvm.compiler.nodes.LoopExitNode;
import org.graalvm.compiler.nodes.PhiNode;
import org.graalvm.compiler.nodes.ValueNode;
import org.graalvm.compiler.nodes.ValuePhiNode;
import org.graalvm.compiler.nodes.calc.AddNode;
import org.graalvm.compiler.nodes.calc.BinaryArithmeticNode;
import org.graalvm.compiler.nodes.calc.IntegerLessThanNode;
import org.graalvm.compiler.nodes.calc.SubNode;
import org.graalvm.compiler.nodes.cfg.Block;

/** A loop of the graph with its body, induction variables and, once detected, its counted form. */
public class LoopEx {
    private final Loop<Block> loop;
    private final LoopsData data;
    private LoopFragmentInside inside;
    private EconomicMap<Node, InductionVariable> inductionVariables;
    protected CountedLoopInfo counted;

    public LoopEx(Loop<Block> loop, LoopsData data) {
        this.loop = loop;
        this.data = data;
    }

    public Loop<Block> loop() {
        return loop;
    }

    public LoopsData loopsData() {
        return data;
    }

    public LoopBeginNode loopBegin() {
        return (LoopBeginNode) loop.getHeader().getBeginNode();
    }

    /** The forward end through which the loop is entered. */
    public FixedNode entryPoint() {
        return loopBegin().forwardEnd();
    }

    public LoopFragmentInside inside() {
        if (inside == null) {
            inside = new LoopFragmentInside(this);
        }
        return inside;
    }

    public LoopEx parent() {
        return loop.getParent() == null ? null : data.loop(loop.getParent());
    }

    /** The number of nodes in the loop body. */
    public int size() {
        return inside().nodes().count();
    }

    public boolean isOutsideLoop(Node node) {
        return !inside().contains(node);
    }

    /** True when the block that {@code begin} starts is entered from inside the loop but is not part of it. */
    public boolean isCfgLoopExit(AbstractBeginNode begin) {
        Block block = data.getCFG().blockFor(begin);
        return block != null && loop.getLoopExits().contains(block);
    }

    public CountedLoopInfo counted() {
        return counted;
    }

    /**
     * The phis of the header that step by a loop-invariant stride, keyed by the phi, and the values
     * of the loop that are one of them plus or minus a loop-invariant value, keyed by that value.
     */
    public EconomicMap<Node, InductionVariable> getInductionVariables() {
        // This stub finds only add or subtract strides and offset derivations; Graal also derives
        // induction variables through scaling and conversions.
        if (inductionVariables == null) {
            inductionVariables = EconomicMap.create(Equivalence.IDENTITY);
            LoopBeginNode loopBegin = loopBegin();
            for (PhiNode phi : loopBegin.phis()) {
                if (!(phi instanceof ValuePhiNode) || phi.valueCount() != 2) {
                    continue;
                }
                ValueNode backValue = phi.valueAt(1);
                if (backValue instanceof AddNode || backValue instanceof SubNode) {
                    BinaryArithmeticNode<?> op = (BinaryArithmeticNode<?>) backValue;
                    ValueNode stride = null;
                    if (op.getX() == phi && isOutsideLoop(op.getY())) {
                        stride = op.getY();
                    } else if (op instanceof AddNode && op.getY() == phi && isOutsideLoop(op.getX())) {
                        stride = op.getX();
                    }
                    if (stride != null) {
                        inductionVariables.put(phi, new BasicInductionVariable(this, (ValuePhiNode) phi, phi.valueAt(0), stride, op));
                    }
                }
            }
            // an induction variable plus or minus a loop-invariant value is one as well
            List<InductionVariable> work = new ArrayList<>();
            inductionVariables.getValues().forEach(work::add);
            while (!work.isEmpty()) {
                InductionVariable base = work.remove(work.size() - 1);
                for (Node usage : base.valueNode().usages()) {
                    if ((usage instanceof AddNode || usage instanceof SubNode) && !inductionVariables.containsKey(usage) && !isOutsideLoop(usage)) {
                        BinaryArithmeticNode<?> op = (BinaryArithmeticNode<?>) usage;
                        ValueNode offset = op.getX() == base.valueNode() ? op.getY() : op.getX();
                        if (isOutsideLoop(offset)) {
                            InductionVariable derived = new DerivedOffsetInductionVariable(this, base, offset, op);
                            inductionVariables.put(op, derived);
                            work.add(derived);
                        }
                    }
                }
            }
        }
        return inductionVariables;
    }

    /**
     * Finds an exit test {@code iv < limit} (counting up) or {@code limit < iv} (counting down)
     * that stays in the loop while true, with a loop-invariant limit and a constant stride.
     */
    public boolean detectCounted() {
        // Only a signed less-than test that leaves the loop on false is recognized here; Graal
        // also accepts other comparisons, an exit on either successor, and inverted loops.
        if (counted != null) {
            return true;
        }
        for (LoopExitNode exit : loopBegin().loopExits()) {
            if (!(exit.predecessor() instanceof IfNode)) {
                continue;
            }
            IfNode ifNode = (IfNode) exit.predecessor();
            if (ifNode.falseSuccessor() != exit || !(ifNode.condition() instanceof IntegerLessThanNode)) {
                continue;
            }
            AbstractBeginNode body = ifNode.trueSuccessor();
            IntegerLessThanNode lessThan = (IntegerLessThanNode) ifNode.condition();
            InductionVariable x = getInductionVariables().get(lessThan.getX());
            InductionVariable y = getInductionVariables().get(lessThan.getY());
            if (x != null && x.direction() == InductionVariable.Direction.Up && isOutsideLoop(lessThan.getY())) {
                counted = new CountedLoopInfo(this, x, ifNode, lessThan.getY(), false, body, true);
            } else if (y != null && y.direction() == InductionVariable.Direction.Down && isOutsideLoop(lessThan.getX())) {
                counted = new CountedLoopInfo(this, y, ifNode, lessThan.getX(), false, body, true);
            }
            if (counted != null) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return "LoopEx(" + loopBegin() + ")";
    }
}
