/*
 * Declares an inline target that adds nothing to InlineTarget and so keeps all its default
 * answers: no children, not expandable, nothing to propagate.
 */
package com.oracle.graal.enterprise.inlining;

import java.util.List;

import org.graalvm.compiler.graph.NodeClass;
import org.graalvm.compiler.nodeinfo.NodeInfo;
import org.graalvm.compiler.nodes.Invoke;

import com.oracle.graal.phases.preciseinline.priorityinline.TreeProvider.TreeNode;

/**
 * A call of a callee graph back into the callee's own method. Its exploration stops here, so it
 * stays a call; once its caller is inlined into the root, the call is taken up afresh.
 */
@NodeInfo
public class FrozenNode extends InlineTarget {
    public static final NodeClass<FrozenNode> TYPE = NodeClass.create(FrozenNode.class);

    public FrozenNode(Invoke invoke, double frequency, List<TreeNode> treeNodes) {
        // The InlineTarget constructor takes a snapshot of the invoke's arguments.
        super(TYPE, invoke, frequency, treeNodes);
    }
}
