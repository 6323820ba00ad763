/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.nodes;

import org.graalvm.compiler.core.common.type.StampFactory;
import org.graalvm.compiler.graph.NodeClass;
import org.graalvm.compiler.graph.NodeInputList;
import org.graalvm.compiler.nodeinfo.InputType;
import org.graalvm.compiler.nodeinfo.NodeCycles;
import org.graalvm.compiler.nodeinfo.NodeInfo;
import org.graalvm.compiler.nodeinfo.NodeSize;

import jdk.vm.ci.meta.ResolvedJavaMethod;

/** The target of a call: the method, how it is dispatched, and the arguments. */
@NodeInfo(allowedUsageTypes = InputType.Extension, cycles = NodeCycles.CYCLES_0, size = NodeSize.SIZE_0)
public abstract class CallTargetNode extends ValueNode {
    /** How the target method is chosen at run time. */
    public enum InvokeKind {
        Interface(false),
        Special(true),
        Static(true),
        Virtual(false);

        private final boolean direct;

        InvokeKind(boolean direct) {
            this.direct = direct;
        }

        public boolean isIndirect() {
            return !direct;
        }
    }

    @Input protected NodeInputList<ValueNode> arguments;
    protected ResolvedJavaMethod targetMethod;
    protected InvokeKind invokeKind;

    protected CallTargetNode(NodeClass<? extends CallTargetNode> c, ValueNode[] arguments, ResolvedJavaMethod targetMethod, InvokeKind invokeKind) {
        super(c, StampFactory.forVoid());
        this.arguments = new NodeInputList<>(this, arguments);
        this.targetMethod = targetMethod;
        this.invokeKind = invokeKind;
    }

    public NodeInputList<ValueNode> arguments() {
        return arguments;
    }

    public ResolvedJavaMethod targetMethod() {
        return targetMethod;
    }

    public InvokeKind invokeKind() {
        return invokeKind;
    }
}
