/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.hotspot.meta;

import org.graalvm.compiler.nodes.spi.PlatformConfigurationProvider;

/** What the HotSpot platform decides; the stand-in has no garbage collector barriers. */
public class HotSpotPlatformConfigurationProvider extends PlatformConfigurationProvider {
}
