/*
 * Static helpers for tests that start a HotSpotBackend through CompilerLauncher and push graphs
 * through its suites. backend builds the TargetDescription, plugins reads the started backend's
 * invocation plugins, and the compile helpers run a graph through the backend's suites and then
 * ask that backend for its emitted instructions, so a test can compare assembly text line by line.
 * OPTIONS holds default option values and is used for new graphs and for the suites of highTier
 * and compileSample.
 */
package com.oracle.graal.enterprise.hotspot;

import java.util.ArrayList;
import java.util.List;

import org.graalvm.compiler.core.common.type.StampFactory;
import org.graalvm.compiler.core.common.type.StampPair;
import org.graalvm.compiler.debug.DebugContext;
import org.graalvm.compiler.hotspot.CompilerLauncher;
import org.graalvm.compiler.hotspot.HotSpotBackend;
import org.graalvm.compiler.nodes.ConstantNode;
import org.graalvm.compiler.nodes.FixedWithNextNode;
import org.graalvm.compiler.nodes.NamedLocationIdentity;
import org.graalvm.compiler.nodes.ParameterNode;
import org.graalvm.compiler.nodes.ReturnNode;
import org.graalvm.compiler.nodes.StructuredGraph;
import org.graalvm.compiler.nodes.ValueNode;
import org.graalvm.compiler.nodes.calc.AddNode;
import org.graalvm.compiler.nodes.graphbuilderconf.InvocationPlugins;
import org.graalvm.compiler.nodes.memory.OnHeapMemoryAccess.BarrierType;
import org.graalvm.compiler.nodes.memory.ReadNode;
import org.graalvm.compiler.nodes.memory.WriteNode;
import org.graalvm.compiler.nodes.memory.address.OffsetAddressNode;
import org.graalvm.compiler.options.OptionValues;
import org.graalvm.compiler.phases.BasePhase;
import org.graalvm.compiler.phases.OptimisticOptimizations;
import org.graalvm.compiler.phases.PhaseSuite;
import org.graalvm.compiler.phases.tiers.HighTierContext;
import org.graalvm.compiler.phases.tiers.Suites;
import org.graalvm.word.LocationIdentity;

import jdk.vm.ci.code.Architecture;
import jdk.vm.ci.code.TargetDescription;
import jdk.vm.ci.meta.JavaKind;

/** The start of both backends as the host does it: through ServiceLoader, with this VM's JVMCI providers. */
public final class HostStart {
    public static final OptionValues OPTIONS = new OptionValues(OptionValues.newOptionMap());

    private HostStart() {
    }

    /** The backend started for a target of the architecture. */
    public static HotSpotBackend backend(Architecture arch, OptionValues options) {
        // Every target gets the same fixed settings, so only the architecture varies between
        // backends.
        return CompilerLauncher.start(new TargetDescription(arch, true, 16, 4096, true), options);
    }

    /** The invocation plugins of the backend started for a target of the architecture. */
    public static InvocationPlugins plugins(Architecture arch, OptionValues options) {
        // Each call starts a new backend.
        return backend(arch, options).getProviders().getGraphBuilderPlugins().getInvocationPlugins();
    }

    /** Runs the graph through the high tier of the backend's suites, in the context the launcher gives it. */
    public static void highTier(HotSpotBackend backend, StructuredGraph graph) {
        // The high tier runs with the backend's default graph builder suite and all optimistic
        // optimizations enabled.
        backend.getProviders().getSuites().createSuites(OPTIONS).getHighTier().apply(graph, new HighTierContext(backend.getProviders(), backend.getProviders().getSuites().getDefaultGraphBuilderSuite(), OptimisticOptimizations.ALL));
    }

    /** Compiles the graph through the backend's suites under the graph's options, as the launcher's compile does. */
    public static void compile(HotSpotBackend backend, StructuredGraph graph) {
        // Suites are built from the graph's options, not OPTIONS; the empty callback ignores what
        // the launcher reports per tier.
        CompilerLauncher.compile(graph, backend.getProviders().getSuites().createSuites(graph.getOptions()), backend, (tier, compiled) -> {
        });
    }

    /** Compiles the launcher's sample graph through the suites and gives the instructions the backend emits. */
    public static List<String> compileSample(HotSpotBackend backend, Suites suites) {
        // Uses the given suites rather than building new ones, so a test can compile with a
        // modified suite set.
        StructuredGraph graph = CompilerLauncher.sampleGraph(OPTIONS);
        CompilerLauncher.compile(graph, suites, backend, (tier, compiled) -> {
        });
        // The graph has been compiled in place, so emitCode reads its final state.
        return backend.emitCode(graph);
    }

    /**
     * Compiles c[i] = a[i] + b[i] for the int lanes, as fixed reads and writes at the array element
     * offsets, through the backend's suites and gives the instructions the backend emits.
     */
    public static List<String> compileArrayAdd(HotSpotBackend backend, int lanes) {
        // Arrays 0 and 1 are read and array 2 is written; for lanes = 2 the chain runs a[0], a[1],
        // b[0], b[1], c[0], c[1].
        StructuredGraph graph = new StructuredGraph.Builder(OPTIONS, DebugContext.forOptions(OPTIONS)).build();
        LocationIdentity ints = NamedLocationIdentity.getArrayLocation(JavaKind.Int);
        FixedWithNextNode last = graph.start();
        ValueNode[] sums = new ValueNode[lanes];
        // After array 0, sums[i] holds a's read; after array 1 it is a[i] + b[i], which array 2's
        // write stores.
        for (int array = 0; array < 3; array++) {
            ValueNode base = graph.addWithoutUnique(new ParameterNode(array, StampPair.createSingle(StampFactory.objectNonNull())));
            for (int i = 0; i < lanes; i++) {
                OffsetAddressNode address = graph.add(new OffsetAddressNode(base, ConstantNode.forLong(16 + 4 * i, graph)));
                // sums[i] is read only when array is 2, by which time both earlier passes have set
                // it.
                FixedWithNextNode access = array < 2 ? new ReadNode(address, ints, StampFactory.forInteger(32), BarrierType.ARRAY) : new WriteNode(address, ints, sums[i], BarrierType.ARRAY);
                last.setNext(graph.add(access));
                last = access;
                if (array < 2) {
                    sums[i] = array == 0 ? access : graph.addWithoutUnique(new AddNode(sums[i], access));
                }
            }
        }
        // A ReturnNode with no value closes the chain after the last write.
        last.setNext(graph.add(new ReturnNode(null)));
        compile(backend, graph);
        return backend.emitCode(graph);
    }

    /** The classes of the last phases of the tier. */
    public static List<Class<?>> lastPhases(PhaseSuite<?> tier, int count) {
        List<Class<?>> classes = new ArrayList<>();
        List<? extends BasePhase<?>> phases = tier.getPhases();
        // Takes the final count phases in order; a count above the number of phases makes subList
        // throw IndexOutOfBoundsException.
        for (BasePhase<?> phase : phases.subList(phases.size() - count, phases.size())) {
            classes.add(phase.getClass());
        }
        return classes;
    }
}
