/*
 * Stands for a builder's toString call. During expansion it takes the operations recorded for its
 * receiver and emits a new string in place of its own result.
 */
package com.oracle.graal.enterprise.stringopt;

import org.graalvm.compiler.core.common.type.StampFactory;
import org.graalvm.compiler.graph.IterableNodeType;
import org.graalvm.compiler.graph.NodeClass;
import org.graalvm.compiler.nodeinfo.InputType;
import org.graalvm.compiler.nodeinfo.NodeCycles;
import org.graalvm.compiler.nodeinfo.NodeInfo;
import org.graalvm.compiler.nodeinfo.NodeSize;
import org.graalvm.compiler.replacements.nodes.MacroNode;

@NodeInfo(allowedUsageTypes = InputType.Memory, cycles = NodeCycles.CYCLES_16, size = NodeSize.SIZE_16, cyclesRationale = "sting alloc", sizeRationale = "sting alloc")
public class StringBuilderToStringNode extends AbstractMacroNode implements IterableNodeType {

    public static final NodeClass<StringBuilderToStringNode> TYPE = NodeClass.create(StringBuilderToStringNode.class);

    /**
     * Joining with a non-null object stamp lets later phases drop null checks on the result, since
     * toString never returns null.
     */
    public StringBuilderToStringNode(MacroNode.MacroParams params) {
        super(TYPE, params);
        // this macro node is always known to be non-null
        setStamp(stamp.join(StampFactory.objectNonNull()));
    }

    @Override
    public void expand(ExpansionContext context) {
        StringExpansion info = context.getInfo(getReceiver());
        // Without an expansion for the receiver the call is kept as it is.
        if (info == null) {
            return;
        }
        Emitter value = info.createNew();
        // The emitter is handed to the context together with this node, so the recorded operations
        // are emitted at this node.
        context.emitTo(this, value);
    }

}
