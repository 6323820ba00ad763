/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.hotspot.amd64;

import org.graalvm.compiler.hotspot.GraalHotSpotVMConfig;
import org.graalvm.compiler.options.OptionValues;
import org.graalvm.compiler.phases.common.AddressLoweringPhase;

import jdk.vm.ci.code.Register;

/** The addressing modes of AMD64 on HotSpot, compressed references based on the heap base register. */
public class AMD64HotSpotAddressLowering extends AddressLoweringPhase.AddressLowering {
    public AMD64HotSpotAddressLowering(GraalHotSpotVMConfig config, Register heapBaseRegister, OptionValues options) {
    }
}
