/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.hotspot.meta;

import org.graalvm.compiler.phases.util.Providers;

/** The providers of the HotSpot backends. */
public class HotSpotProviders extends Providers {
    public HotSpotProviders(Providers copyFrom) {
        super(copyFrom);
    }
}
