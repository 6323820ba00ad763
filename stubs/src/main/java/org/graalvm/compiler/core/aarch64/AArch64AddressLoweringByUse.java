/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.core.aarch64;

import org.graalvm.compiler.core.common.spi.LIRKindTool;
import org.graalvm.compiler.phases.common.AddressLoweringByUsePhase;

/** The addressing modes of AArch64 accesses. */
public class AArch64AddressLoweringByUse extends AddressLoweringByUsePhase.AddressLoweringByUse {
    public AArch64AddressLoweringByUse(LIRKindTool kindTool, boolean supportsDerivedReferences) {
    }
}
