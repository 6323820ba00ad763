/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.nodes.extended;

import org.graalvm.compiler.core.common.spi.ForeignCallDescriptor;
import org.graalvm.compiler.core.common.type.StampFactory;
import org.graalvm.compiler.graph.NodeClass;
import org.graalvm.compiler.graph.NodeInputList;
import org.graalvm.compiler.nodeinfo.InputType;
import org.graalvm.compiler.nodeinfo.NodeInfo;
import org.graalvm.compiler.nodes.ValueNode;
import org.graalvm.compiler.nodes.memory.AbstractMemoryCheckpoint;
import org.graalvm.word.LocationIdentity;

import jdk.vm.ci.meta.JavaKind;

/** A call of a routine outside the compiled code; it changes the memory its descriptor names. */
@NodeInfo(allowedUsageTypes = {InputType.Memory})
public class ForeignCallNode extends AbstractMemoryCheckpoint {
    public static final NodeClass<ForeignCallNode> TYPE = NodeClass.create(ForeignCallNode.class);

    @Input protected NodeInputList<ValueNode> arguments;
    // Unlike the compiler's own foreign call node, this stub keeps no frame state or bytecode
    // index for the call, only its descriptor and arguments.
    protected final ForeignCallDescriptor descriptor;

    public ForeignCallNode(ForeignCallDescriptor descriptor, ValueNode... arguments) {
        super(TYPE, descriptor.getResultType() == void.class ? StampFactory.forVoid() : StampFactory.forKind(JavaKind.fromJavaClass(descriptor.getResultType())));
        this.descriptor = descriptor;
        this.arguments = new NodeInputList<>(this, arguments);
    }

    public ForeignCallDescriptor getDescriptor() {
        return descriptor;
    }

    public NodeInputList<ValueNode> getArguments() {
        return arguments;
    }

    public LocationIdentity[] getKilledLocationIdentities() {
        return descriptor.getKilledLocations();
    }
}
