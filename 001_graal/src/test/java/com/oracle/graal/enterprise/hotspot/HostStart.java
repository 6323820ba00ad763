package com.oracle.graal.enterprise.hotspot;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.graalvm.compiler.hotspot.CompilerLauncher;
import org.graalvm.compiler.hotspot.HotSpotBackend;
import org.graalvm.compiler.nodes.StructuredGraph;
import org.graalvm.compiler.nodes.graphbuilderconf.InvocationPlugins;
import org.graalvm.compiler.nodes.spi.CoreProviders;
import org.graalvm.compiler.nodes.spi.LoweringTool;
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

    /** The backend started for a target of the architecture. */
    public static HotSpotBackend backend(Architecture arch, OptionValues options) {
        return CompilerLauncher.start(new TargetDescription(arch, true, 16, 4096, true), options);
    }

    /** The invocation plugins of the backend started for a target of the architecture. */
    public static InvocationPlugins plugins(Architecture arch, OptionValues options) {
        return backend(arch, options).getProviders().getGraphBuilderPlugins().getInvocationPlugins();
    }

    /** A high-tier lowering tool with the backend's providers. */
    public static LoweringTool loweringTool(HotSpotBackend backend) {
        return (LoweringTool) Proxy.newProxyInstance(LoweringTool.class.getClassLoader(), new Class<?>[]{LoweringTool.class}, (proxy, m, args) -> m.getDeclaringClass() == CoreProviders.class
                        ? m.invoke(backend.getProviders(), args) : m.getName().equals("getLoweringStage") ? LoweringTool.StandardLoweringStage.HIGH_TIER : null);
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
