package com.oracle.graal.enterprise.phases.canonicalizer;

import org.graalvm.compiler.nodes.spi.CanonicalizerTool;
import org.graalvm.compiler.nodes.spi.CoreProviders;
import org.graalvm.compiler.nodes.spi.CoreProvidersImpl;
import org.graalvm.compiler.options.OptionValues;

import jdk.vm.ci.meta.Assumptions;

/**
 * A canonicalizer tool made from the providers alone, for canonicalizing nodes outside of a
 * canonicalizer phase. It has no assumptions to record into and no options of its own; every
 * usage of a node is in the graph.
 */
public class CanonicalizerTool2 extends CoreProvidersImpl implements CanonicalizerTool {

    public CanonicalizerTool2(CoreProviders providers) {
        super(providers);
    }

    @Override
    public Assumptions getAssumptions() {
        return null;
    }

    @Override
    public boolean canonicalizeReads() {
        return true;
    }

    @Override
    public boolean allUsagesAvailable() {
        return true;
    }

    @Override
    public OptionValues getOptions() {
        return null;
    }
}
