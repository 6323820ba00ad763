/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.nodes.spi;

import org.graalvm.compiler.nodes.gc.BarrierSet;

/** What the platform the code is compiled for decides, such as the garbage collector's barriers. */
public class PlatformConfigurationProvider {
    private final BarrierSet barrierSet;

    public PlatformConfigurationProvider(BarrierSet barrierSet) {
        this.barrierSet = barrierSet;
    }

    public BarrierSet getBarrierSet() {
        return barrierSet;
    }
}
