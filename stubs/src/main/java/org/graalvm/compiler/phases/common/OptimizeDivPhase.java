/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.phases.common;

import org.graalvm.compiler.nodes.FixedWithNextNode;
import org.graalvm.compiler.nodes.NodeView;
import org.graalvm.compiler.nodes.StructuredGraph;
import org.graalvm.compiler.nodes.ValueNode;
import org.graalvm.compiler.nodes.calc.BinaryArithmeticNode;
import org.graalvm.compiler.nodes.calc.IntegerDivRemNode;
import org.graalvm.compiler.nodes.calc.SignedDivNode;
import org.graalvm.compiler.phases.Phase;

/**
 * Host phase for divisions by constants. As a host optimization its own run leaves the graph as it
 * is; the steps that subclasses call do their work.
 */
public class OptimizeDivPhase extends Phase {
    /**
     * Empty in this stub; Graal's run rewrites remainders and signed divisions by non-zero
     * constants with the steps below.
     */
    @Override
    protected void run(StructuredGraph graph) {
    }

    protected static boolean divByNonZeroConstant(IntegerDivRemNode divRemNode) {
        return divRemNode.getY().isJavaConstant() && divRemNode.getY().asJavaConstant().asLong() != 0;
    }

    /** Replaces {@code x % y} by {@code x - (x / y) * y}, with the division that {@link #createDiv} makes. */
    protected final void optimizeRem(IntegerDivRemNode rem) {
        StructuredGraph graph = rem.graph();
        ValueNode div = createDiv(rem);
        if (div instanceof FixedWithNextNode && !div.isAlive()) {
            graph.addBeforeFixed(rem, graph.add((FixedWithNextNode) div));
        } else {
            div = graph.addOrUniqueWithInputs(div);
        }
        ValueNode product = BinaryArithmeticNode.mul(graph, div, rem.getY(), NodeView.DEFAULT);
        graph.replaceFixedWithFloating(rem, BinaryArithmeticNode.sub(graph, rem.getX(), product, NodeView.DEFAULT));
    }

    /** The division whose quotient the remainder {@code rem} is computed from. */
    protected ValueNode createDiv(IntegerDivRemNode rem) {
        return SignedDivNode.create(rem.getX(), rem.getY(), rem.getZeroCheck(), NodeView.DEFAULT);
    }

    /**
     * Replaces a signed division by a constant with cheaper arithmetic. That rewrite is the host's
     * own optimization, which the stand-in leaves out: the division stays as it is.
     */
    protected void optimizeSignedDiv(SignedDivNode div) {
    }
}
