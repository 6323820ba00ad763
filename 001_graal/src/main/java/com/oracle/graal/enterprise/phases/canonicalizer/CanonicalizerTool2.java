/*
 * Lets a node be canonicalized where only a set of core providers is at hand: the provider lookups
 * a CanonicalizerTool needs come from the CoreProvidersImpl built from them.
 */
package com.oracle.graal.enterprise.phases.canonicalizer;

import org.graalvm.compiler.nodes.spi.CanonicalizerTool;
import org.graalvm.compiler.nodes.spi.CoreProviders;
import org.graalvm.compiler.nodes.spi.CoreProvidersImpl;

/**
 * A canonicalizer tool made from the providers alone, for canonicalizing nodes outside of a
 * canonicalizer phase.
 */
public class CanonicalizerTool2 extends CoreProvidersImpl implements CanonicalizerTool {

    public CanonicalizerTool2(CoreProviders providers) {
        super(providers);
    }
}
