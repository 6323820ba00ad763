/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.nodes.java;

import org.graalvm.compiler.core.common.type.StampPair;
import org.graalvm.compiler.graph.IterableNodeType;
import org.graalvm.compiler.graph.NodeClass;
import org.graalvm.compiler.nodeinfo.NodeInfo;
import org.graalvm.compiler.nodes.CallTargetNode;
import org.graalvm.compiler.nodes.ValueNode;

import jdk.vm.ci.meta.ResolvedJavaMethod;

/** The target of a call to a Java method, with the stamp of the value it returns. */
@NodeInfo
public class MethodCallTargetNode extends CallTargetNode implements IterableNodeType {
    public static final NodeClass<MethodCallTargetNode> TYPE = NodeClass.create(MethodCallTargetNode.class);

    protected final StampPair returnStamp;

    public MethodCallTargetNode(InvokeKind invokeKind, ResolvedJavaMethod targetMethod, ValueNode[] arguments, StampPair returnStamp) {
        super(TYPE, arguments, targetMethod, invokeKind);
        this.returnStamp = returnStamp;
    }

    public StampPair returnStamp() {
        return returnStamp;
    }
}
