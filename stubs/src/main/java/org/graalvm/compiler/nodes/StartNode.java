/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.nodes;

import org.graalvm.compiler.graph.NodeClass;
import org.graalvm.compiler.nodeinfo.InputType;
import org.graalvm.compiler.nodeinfo.NodeInfo;
import org.graalvm.compiler.nodes.memory.SingleMemoryKill;
import org.graalvm.word.LocationIdentity;

/** The start of a method's control flow; as a memory kill it stands for any location. */
@NodeInfo(allowedUsageTypes = {InputType.Memory})
public class StartNode extends BeginStateSplitNode implements SingleMemoryKill {
    public static final NodeClass<StartNode> TYPE = NodeClass.create(StartNode.class);

    public StartNode() {
        super(TYPE);
    }

    @Override
    public LocationIdentity getKilledLocationIdentity() {
        return LocationIdentity.any();
    }
}
