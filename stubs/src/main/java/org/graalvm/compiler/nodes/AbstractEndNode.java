/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.nodes;

import org.graalvm.compiler.core.common.type.StampFactory;
import org.graalvm.compiler.graph.Node;
import org.graalvm.compiler.graph.NodeClass;
import org.graalvm.compiler.graph.iterators.NodeIterable;
import org.graalvm.compiler.nodeinfo.NodeCycles;
import org.graalvm.compiler.nodeinfo.NodeInfo;
import org.graalvm.compiler.nodeinfo.NodeSize;
import org.graalvm.compiler.nodes.spi.LIRLowerable;
import org.graalvm.compiler.nodes.spi.NodeLIRBuilderTool;

/** The end of a branch that flows into a merge. */
@NodeInfo(cycles = NodeCycles.CYCLES_1, size = NodeSize.SIZE_1)
public abstract class AbstractEndNode extends FixedNode implements LIRLowerable {
    protected AbstractEndNode(NodeClass<? extends AbstractEndNode> c) {
        super(c, StampFactory.forVoid());
    }

    public AbstractMergeNode merge() {
        for (Node usage : usages()) {
            if (usage instanceof AbstractMergeNode) {
                return (AbstractMergeNode) usage;
            }
        }
        return null;
    }

    @Override
    public NodeIterable<? extends Node> cfgSuccessors() {
        AbstractMergeNode merge = merge();
        java.util.List<Node> list = new java.util.ArrayList<>();
        if (merge != null) {
            list.add(merge);
        }
        return list::iterator;
    }

    /**
     * Does nothing in this stub, unlike the host end node, which hands itself to the builder's
     * visitEndNode so that values reach the merge.
     */
    @Override
    public void generate(NodeLIRBuilderTool gen) {
    }
}
