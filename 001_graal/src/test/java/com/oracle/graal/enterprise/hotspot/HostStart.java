package com.oracle.graal.enterprise.hotspot;

import java.util.ArrayList;
import java.util.List;

import org.graalvm.compiler.hotspot.CompilerLauncher;
import org.graalvm.compiler.hotspot.HotSpotBackend;
import org.graalvm.compiler.nodes.StructuredGraph;
import org.graalvm.compiler.options.OptionValues;
import org.graalvm.compiler.phases.BasePhase;
import org.graalvm.compiler.phases.PhaseSuite;
import org.graalvm.compiler.phases.tiers.Suites;
import org.junit.jupiter.api.Assumptions;

import jdk.vm.ci.code.TargetDescription;

/**
 * The start as the host does it, for the tests of both backends. A backend factory waits for the
 * tiers and vector lowerings it imports, so the tests reach it through ServiceLoader and are skipped
 * until it is in the build.
 */
public final class HostStart {
    public static final OptionValues OPTIONS = new OptionValues(OptionValues.newOptionMap());

    private HostStart() {
    }

    /** The backend the host builds for the target with the factory of the class named. */
    public static HotSpotBackend start(String factoryClassName, TargetDescription target) {
        try {
            Class.forName(factoryClassName);
        } catch (ClassNotFoundException e) {
            Assumptions.abort(factoryClassName + " is not in the build yet");
        }
        return CompilerLauncher.start(target, OPTIONS);
    }

    /** Compiles the launcher's sample graph through the suites and gives the instructions the backend emits. */
    public static List<String> compileSample(HotSpotBackend backend, Suites suites) {
        StructuredGraph graph = CompilerLauncher.sampleGraph(OPTIONS);
        CompilerLauncher.compile(graph, suites, backend, (tier, compiled) -> {
        });
        return backend.emitCode(graph);
    }

    /** The class names of the last phases of the tier. */
    public static List<String> lastPhases(PhaseSuite<?> tier, int count) {
        List<String> names = new ArrayList<>();
        List<? extends BasePhase<?>> phases = tier.getPhases();
        for (BasePhase<?> phase : phases.subList(phases.size() - count, phases.size())) {
            names.add(phase.getClass().getSimpleName());
        }
        return names;
    }
}
