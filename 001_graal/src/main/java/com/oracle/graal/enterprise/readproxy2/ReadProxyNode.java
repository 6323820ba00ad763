/*
 * Places a fixed node at the scheduled position of a floating read. The proxy takes the read's
 * address, location identity, access stamp and barrier type when it is built and keeps the read as
 * an input. Null-check capability and last-location-access queries and updates are forwarded to
 * that read.
 */
package com.oracle.graal.enterprise.readproxy2;

import org.graalvm.compiler.graph.Node;
import org.graalvm.compiler.graph.NodeClass;
import org.graalvm.compiler.nodeinfo.NodeCycles;
import org.graalvm.compiler.nodeinfo.NodeInfo;
import org.graalvm.compiler.nodeinfo.NodeSize;
import org.graalvm.compiler.nodes.NodeView;
import org.graalvm.compiler.nodes.memory.FixedAccessNode;
import org.graalvm.compiler.nodes.memory.FloatingReadNode;
import org.graalvm.compiler.nodes.memory.MemoryAccess;
import org.graalvm.compiler.nodes.memory.MemoryKill;

/**
 * Fixed proxy for a {@link FloatingReadNode}. Instances are inserted by {@link ReadProxyPhase}
 * and removed by {@link ReadProxyCleanupPhase}.
 *
 * @see ReadProxyPhase
 */
@NodeInfo(cycles = NodeCycles.CYCLES_IGNORED, cyclesRationale = "Node gets deleted after the phase in which it appears", size = NodeSize.SIZE_IGNORED, sizeRationale = "Node gets deleted after the phase in which it appears", nameTemplate = "FixedReadProxy#{p#location/s}")
public final class ReadProxyNode extends FixedAccessNode implements MemoryAccess {

    public static final NodeClass<ReadProxyNode> TYPE = NodeClass.create(ReadProxyNode.class);

    /**
     * As an input edge, this makes the proxy a usage of the read, so the read is still used for as
     * long as the proxy stays in the graph.
     */
    @Node.Input FloatingReadNode floatingRead;

    public ReadProxyNode(FloatingReadNode floatingRead) {
        super(TYPE, floatingRead.getAddress(), floatingRead.getLocationIdentity(), floatingRead.getAccessStamp(NodeView.DEFAULT), floatingRead.getBarrierType());
        this.floatingRead = floatingRead;
    }

    public FloatingReadNode getFloatingRead() {
        return floatingRead;
    }

    @Override
    public boolean canNullCheck() {
        return getFloatingRead().canNullCheck();
    }

    @Override
    public MemoryKill getLastLocationAccess() {
        return getFloatingRead().getLastLocationAccess();
    }

    @Override
    public void setLastLocationAccess(MemoryKill lla) {
        getFloatingRead().setLastLocationAccess(lla);
    }
}
