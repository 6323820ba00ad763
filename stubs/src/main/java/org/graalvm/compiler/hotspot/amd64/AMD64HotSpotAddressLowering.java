/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.hotspot.amd64;

import org.graalvm.compiler.core.amd64.AMD64AddressNode;
import org.graalvm.compiler.hotspot.GraalHotSpotVMConfig;
import org.graalvm.compiler.nodes.ValueNode;
import org.graalvm.compiler.nodes.calc.AddNode;
import org.graalvm.compiler.nodes.calc.LeftShiftNode;
import org.graalvm.compiler.nodes.memory.address.AddressNode;
import org.graalvm.compiler.options.OptionValues;
import org.graalvm.compiler.phases.common.AddressLoweringPhase;

import jdk.vm.ci.code.Register;

/**
 * The addressing modes of AMD64 on HotSpot: a constant offset, or one added to the offset, becomes
 * the displacement, and an index shifted left by up to 3 the scaled index.
 */
public class AMD64HotSpotAddressLowering extends AddressLoweringPhase.AddressLowering {
    /**
     * Config, heap base register and options are ignored here; the host's lowering keeps them to
     * fold the uncompression of references into the address.
     */
    public AMD64HotSpotAddressLowering(GraalHotSpotVMConfig config, Register heapBaseRegister, OptionValues options) {
    }

    private static boolean isIntConstant(ValueNode value) {
        return value.isJavaConstant() && value.asJavaConstant().asLong() == (int) value.asJavaConstant().asLong();
    }

    @Override
    public AddressNode lower(ValueNode base, ValueNode offset) {
        ValueNode index = offset;
        int displacement = 0;
        if (isIntConstant(index)) {
            return new AMD64AddressNode(base, null, 1, (int) index.asJavaConstant().asLong());
        }
        if (index instanceof AddNode && isIntConstant(((AddNode) index).getY())) {
            displacement = (int) ((AddNode) index).getY().asJavaConstant().asLong();
            index = ((AddNode) index).getX();
        }
        int scale = 1;
        if (index instanceof LeftShiftNode && ((LeftShiftNode) index).getY().isJavaConstant() && ((LeftShiftNode) index).getY().asJavaConstant().asInt() <= 3) {
            scale = 1 << ((LeftShiftNode) index).getY().asJavaConstant().asInt();
            index = ((LeftShiftNode) index).getX();
        }
        return new AMD64AddressNode(base, index, scale, displacement);
    }
}
