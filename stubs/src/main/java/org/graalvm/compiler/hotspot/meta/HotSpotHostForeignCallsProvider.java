/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.hotspot.meta;

import org.graalvm.compiler.core.common.spi.ForeignCallsProvider;

/** The foreign calls of the VM's runtime. */
public class HotSpotHostForeignCallsProvider implements ForeignCallsProvider {
}
