/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.nodes.calc;

import org.graalvm.compiler.core.common.calc.CanonicalCondition;
import org.graalvm.compiler.graph.NodeClass;
import org.graalvm.compiler.nodeinfo.NodeInfo;
import org.graalvm.compiler.nodes.LogicNode;
import org.graalvm.compiler.nodes.NodeView;
import org.graalvm.compiler.nodes.ValueNode;

@NodeInfo(shortName = "<")
public final class IntegerLessThanNode extends CompareNode {
    public static final NodeClass<IntegerLessThanNode> TYPE = NodeClass.create(IntegerLessThanNode.class);

    public IntegerLessThanNode(ValueNode x, ValueNode y) {
        super(TYPE, CanonicalCondition.LT, false, x, y);
    }

    public static LogicNode create(ValueNode x, ValueNode y, NodeView view) {
        // This stub only folds constants; Graal also folds a value compared with itself to false.
        LogicNode folded = foldConstants(CanonicalCondition.LT, x, y);
        return folded != null ? folded : new IntegerLessThanNode(x, y);
    }
}
