/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.nodes.spi;

import org.graalvm.compiler.options.OptionValues;

import jdk.vm.ci.meta.Assumptions;

/** What a node may ask while it canonicalizes itself. */
public interface CanonicalizerTool extends CoreProviders {
    Assumptions getAssumptions();

    boolean canonicalizeReads();

    boolean allUsagesAvailable();

    OptionValues getOptions();

    default Integer smallestCompareWidth() {
        return null;
    }

    default boolean supportsRounding() {
        return false;
    }

    default boolean divisionOverflowIsJVMSCompliant() {
        return true;
    }
}
