/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.nodes.gc;

import org.graalvm.compiler.core.common.type.ObjectStamp;
import org.graalvm.compiler.core.common.type.Stamp;
import org.graalvm.compiler.nodes.NodeView;
import org.graalvm.compiler.nodes.memory.AbstractWriteNode;
import org.graalvm.compiler.nodes.memory.FixedAccessNode;
import org.graalvm.compiler.nodes.memory.OnHeapMemoryAccess.BarrierType;
import org.graalvm.compiler.nodes.memory.address.AddressNode;
import org.graalvm.compiler.nodes.memory.address.OffsetAddressNode;

/** Barriers that mark the card of the heap where a reference was stored. */
public class CardTableBarrierSet implements BarrierSet {

    /** A store of a reference that may be non-null into the heap needs its card marked. */
    public boolean needsBarrier(FixedAccessNode access) {
        if (!(access instanceof AbstractWriteNode) || access.getBarrierType() == BarrierType.NONE) {
            return false;
        }
        Stamp stamp = ((AbstractWriteNode) access).value().stamp(NodeView.DEFAULT);
        return stamp instanceof ObjectStamp && !((ObjectStamp) stamp).alwaysNull();
    }

    /** The access carries its own barrier: one for it follows right after it. */
    public boolean hasBarrier(FixedAccessNode access) {
        return access.next() instanceof WriteBarrier && isMatchingBarrier(access, (WriteBarrier) access.next());
    }

    /** The barrier marks the card of the access: it is for the same address or the same object. */
    public boolean isMatchingBarrier(FixedAccessNode access, WriteBarrier barrier) {
        AddressNode address = access.getAddress();
        AddressNode barrierAddress = barrier.getAddress();
        if (address == barrierAddress) {
            return true;
        }
        return address instanceof OffsetAddressNode && barrierAddress instanceof OffsetAddressNode && ((OffsetAddressNode) address).getBase() == ((OffsetAddressNode) barrierAddress).getBase();
    }
}
