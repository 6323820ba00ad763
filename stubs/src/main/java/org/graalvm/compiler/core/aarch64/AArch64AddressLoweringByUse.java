/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.core.aarch64;

import org.graalvm.compiler.core.common.spi.LIRKindTool;
import org.graalvm.compiler.core.common.type.Stamp;
import org.graalvm.compiler.nodes.ValueNode;
import org.graalvm.compiler.nodes.calc.LeftShiftNode;
import org.graalvm.compiler.nodes.memory.address.AddressNode;
import org.graalvm.compiler.nodes.memory.address.OffsetAddressNode;
import org.graalvm.compiler.phases.common.AddressLoweringByUsePhase;

/**
 * The addressing modes of AArch64 accesses: a constant offset that the immediate forms encode (a
 * signed 9-bit one, or an unsigned 12-bit multiple of the access size) is the displacement, an
 * offset shifted left by the log of the access size the scaled index, any other offset the index.
 * An address that is used without an access of a sized value (a barrier's) counts as a byte access.
 */
public class AArch64AddressLoweringByUse extends AddressLoweringByUsePhase.AddressLoweringByUse {
    private final LIRKindTool kindTool;

    public AArch64AddressLoweringByUse(LIRKindTool kindTool, boolean supportsDerivedReferences) {
        // The supportsDerivedReferences flag is dropped here, while the real lowering keeps it.
        this.kindTool = kindTool;
    }

    @Override
    public AddressNode lower(Stamp stamp, AddressNode address) {
        ValueNode base = address.getBase();
        ValueNode offset = ((OffsetAddressNode) address).getOffset();
        int size = Math.max(1, stamp.getLIRKind(kindTool).getPlatformKind().getSizeInBytes());
        if (offset.isJavaConstant()) {
            long displacement = offset.asJavaConstant().asLong();
            if ((displacement >= -256 && displacement < 256) || (displacement >= 0 && displacement % size == 0 && displacement / size < 4096)) {
                return new AArch64AddressNode(base, null, 0, (int) displacement);
            }
        }
        if (offset instanceof LeftShiftNode && ((LeftShiftNode) offset).getY().isJavaConstant() && 1 << ((LeftShiftNode) offset).getY().asJavaConstant().asInt() == size) {
            return new AArch64AddressNode(base, ((LeftShiftNode) offset).getX(), ((LeftShiftNode) offset).getY().asJavaConstant().asInt(), 0);
        }
        return new AArch64AddressNode(base, offset, 0, 0);
    }
}
