/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.hotspot.meta;

import org.graalvm.compiler.debug.DebugHandlersFactory;
import org.graalvm.compiler.hotspot.GraalHotSpotVMConfig;
import org.graalvm.compiler.nodes.spi.LoweringProvider;
import org.graalvm.compiler.options.OptionValues;

/** The lowerer of a HotSpot backend; the backend factory initializes it once the providers exist. */
public interface HotSpotLoweringProvider extends LoweringProvider {
    void initialize(OptionValues options, Iterable<DebugHandlersFactory> factories, HotSpotProviders providers, GraalHotSpotVMConfig config);
}
