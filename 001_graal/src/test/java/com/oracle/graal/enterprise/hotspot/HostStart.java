package com.oracle.graal.enterprise.hotspot;

import java.util.ArrayList;
import java.util.List;

import org.graalvm.compiler.hotspot.CompilerLauncher;
import org.graalvm.compiler.hotspot.HotSpotBackend;
import org.graalvm.compiler.nodes.StructuredGraph;
import org.graalvm.compiler.nodes.graphbuilderconf.InvocationPlugins;
import org.graalvm.compiler.options.OptionValues;
import org.graalvm.compiler.phases.BasePhase;
import org.graalvm.compiler.phases.PhaseSuite;
import org.graalvm.compiler.phases.tiers.Suites;

import jdk.vm.ci.code.Architecture;
import jdk.vm.ci.code.TargetDescription;

/** The start of both backends as the host does it: through ServiceLoader, with this VM's JVMCI providers. */
public final class HostStart {
    public static final OptionValues OPTIONS = new OptionValues(OptionValues.newOptionMap());

    private HostStart() {
    }

    /** The invocation plugins of the backend started for a target of the architecture. */
    public static InvocationPlugins plugins(Architecture arch, OptionValues options) {
        return CompilerLauncher.start(new TargetDescription(arch, true, 16, 4096, true), options).getProviders().getGraphBuilderPlugins().getInvocationPlugins();
    }

    /** Compiles the launcher's sample graph through the suites and gives the instructions the backend emits. */
    public static List<String> compileSample(HotSpotBackend backend, Suites suites) {
        StructuredGraph graph = CompilerLauncher.sampleGraph(OPTIONS);
        CompilerLauncher.compile(graph, suites, backend, (tier, compiled) -> {
        });
        return backend.emitCode(graph);
    }

    /** The classes of the last phases of the tier. */
    public static List<Class<?>> lastPhases(PhaseSuite<?> tier, int count) {
        List<Class<?>> classes = new ArrayList<>();
        List<? extends BasePhase<?>> phases = tier.getPhases();
        for (BasePhase<?> phase : phases.subList(phases.size() - count, phases.size())) {
            classes.add(phase.getClass());
        }
        return classes;
    }
}
