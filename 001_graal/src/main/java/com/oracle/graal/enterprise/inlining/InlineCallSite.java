/*
 * Declares an inline target for a call that has not been explored yet, whose size comes from the
 * callee's bytecode.
 */
package com.oracle.graal.enterprise.inlining;

import java.util.List;

import org.graalvm.compiler.graph.NodeClass;
import org.graalvm.compiler.nodeinfo.NodeInfo;
import org.graalvm.compiler.nodes.Invoke;

import com.oracle.graal.phases.preciseinline.priorityinline.TreeProvider.TreeNode;

/**
 * A call whose callee graph is not built yet. Its size is the callee's bytecode size; exploring it
 * replaces it by a tree node for the callee graph.
 */
@NodeInfo
public class InlineCallSite extends InlineTarget {
    public static final NodeClass<InlineCallSite> TYPE = NodeClass.create(InlineCallSite.class);

    /**
     * The arguments are a snapshot of the invoke's current arguments.
     */
    public InlineCallSite(Invoke invoke, double frequency, List<TreeNode> treeNodes) {
        super(TYPE, invoke, frequency, treeNodes);
    }

    /** The bytecode size of the called method; 0 when it has no bytecode. */
    public int getSize() {
        // A null target method counts as size 0, as does a method whose bytecode is empty.
        return getTargetMethod() == null ? 0 : getTargetMethod().getCodeSize();
    }
}
