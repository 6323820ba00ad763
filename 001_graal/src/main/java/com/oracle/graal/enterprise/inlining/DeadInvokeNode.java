/*
 * Declares the tree node that takes the place of an inline target whose invoke was deleted. It
 * keeps the target's frequency, saved arguments and tree nodes. Its empty removeIfDeleted stops it
 * from being replaced again.
 */
package com.oracle.graal.enterprise.inlining;

import java.util.List;

import org.graalvm.compiler.graph.NodeClass;
import org.graalvm.compiler.nodeinfo.NodeInfo;
import org.graalvm.compiler.nodes.Invoke;
import org.graalvm.compiler.nodes.ValueNode;

import com.oracle.graal.phases.preciseinline.priorityinline.TreeProvider.TreeNode;

/**
 * Stands in the tree for a call whose invoke did not survive the inlining of its caller. It is
 * never explored nor inlined, and adds no cost.
 */
@NodeInfo
public class DeadInvokeNode extends InlineTarget {
    public static final NodeClass<DeadInvokeNode> TYPE = NodeClass.create(DeadInvokeNode.class);

    /** The call site keeps the arguments the call had while it was alive. */
    public DeadInvokeNode(Invoke invoke, double frequency, List<ValueNode> callSiteNodes, List<TreeNode> treeNodes) {
        // Uses the constructor that takes the arguments as a list, so the saved arguments are kept
        // instead of being read from the deleted invoke.
        super(TYPE, invoke, frequency, callSiteNodes, treeNodes);
    }

    /** A dead invoke node stays in its place. */
    @Override
    public void removeIfDeleted() {
    }
}
