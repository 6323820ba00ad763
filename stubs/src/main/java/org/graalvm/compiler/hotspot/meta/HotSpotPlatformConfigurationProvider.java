/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.hotspot.meta;

import org.graalvm.compiler.hotspot.GraalHotSpotVMConfig;
import org.graalvm.compiler.nodes.gc.CardTableBarrierSet;
import org.graalvm.compiler.nodes.spi.PlatformConfigurationProvider;

/**
 * What the HotSpot platform decides: the barrier set of the VM's collector, a card-table set for
 * the serial and parallel collectors; the stand-in has none for other collectors.
 */
public class HotSpotPlatformConfigurationProvider extends PlatformConfigurationProvider {
    public HotSpotPlatformConfigurationProvider(GraalHotSpotVMConfig config) {
        super(config.useCardTableBarriers ? new CardTableBarrierSet() : null);
    }
}
