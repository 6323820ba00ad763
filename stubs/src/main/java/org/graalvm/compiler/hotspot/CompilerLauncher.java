/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.hotspot;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.function.BiConsumer;

import org.graalvm.compiler.core.Instrumentation;
import org.graalvm.compiler.core.common.type.StampFactory;
import org.graalvm.compiler.core.common.type.StampPair;
import org.graalvm.compiler.debug.DebugContext;
import org.graalvm.compiler.graph.Node;
import org.graalvm.compiler.hotspot.meta.HotSpotProviders;
import org.graalvm.compiler.nodeinfo.Verbosity;
import org.graalvm.compiler.nodes.ConstantNode;
import org.graalvm.compiler.nodes.ParameterNode;
import org.graalvm.compiler.nodes.ReturnNode;
import org.graalvm.compiler.nodes.StructuredGraph;
import org.graalvm.compiler.nodes.ValueNode;
import org.graalvm.compiler.nodes.calc.AddNode;
import org.graalvm.compiler.nodes.calc.ConditionalNode;
import org.graalvm.compiler.nodes.calc.IntegerLessThanNode;
import org.graalvm.compiler.nodes.calc.MulNode;
import org.graalvm.compiler.nodes.calc.SubNode;
import org.graalvm.compiler.nodes.graphbuilderconf.InvocationPlugin;
import org.graalvm.compiler.options.OptionDescriptor;
import org.graalvm.compiler.options.OptionValues;
import org.graalvm.compiler.options.OptionsParser;
import org.graalvm.compiler.phases.BasePhase;
import org.graalvm.compiler.phases.OptimisticOptimizations;
import org.graalvm.compiler.phases.PhaseSuite;
import org.graalvm.compiler.phases.tiers.CompilerConfiguration;
import org.graalvm.compiler.phases.tiers.HighTierContext;
import org.graalvm.compiler.phases.tiers.LowTierContext;
import org.graalvm.compiler.phases.tiers.MidTierContext;
import org.graalvm.compiler.phases.tiers.Suites;

import jdk.vm.ci.aarch64.AArch64;
import jdk.vm.ci.amd64.AMD64;
import jdk.vm.ci.code.Architecture;
import jdk.vm.ci.code.CodeCacheProvider;
import jdk.vm.ci.code.TargetDescription;
import jdk.vm.ci.hotspot.HotSpotConstantReflectionProvider;
import jdk.vm.ci.hotspot.HotSpotJVMCIRuntime;
import jdk.vm.ci.runtime.JVMCI;
import jdk.vm.ci.runtime.JVMCIBackend;

/**
 * Starts the compiler as the host does and shows what it built. Arguments: the architecture,
 * {@code amd64} or {@code aarch64} (default: this machine's), and options as {@code Name=value}.
 * It loads the backend factories through ServiceLoader, picks the one named {@value #FACTORY_NAME}
 * for the architecture, builds its backend, prints the graph-builder plugins and the phases of each
 * tier, then compiles a small sample graph through the tiers, printing the graph after each, and
 * prints the instructions the backend emits for it. An unknown option or architecture ends the
 * program with a message and exit status 1.
 */
public final class CompilerLauncher {
    /** The name of the backend factory the launcher starts. */
    public static final String FACTORY_NAME = "enterprise";

    private CompilerLauncher() {
    }

    public static void main(String[] args) {
        try {
            run(args, System.out);
        } catch (IllegalArgumentException e) {
            System.err.println("error: " + e.getMessage());
            System.exit(1);
        }
    }

    static void run(String[] args, PrintStream out) {
        String architecture = null;
        Map<String, String> settings = new LinkedHashMap<>();
        for (String arg : args) {
            int equals = arg.indexOf('=');
            if (equals > 0) {
                settings.put(arg.substring(0, equals), arg.substring(equals + 1));
            } else if (architecture == null) {
                architecture = arg;
            } else {
                throw new IllegalArgumentException("unexpected argument " + arg + "; usage: [amd64|aarch64] [Name=value ...]");
            }
        }
        OptionValues options = OptionsParser.parseOptions(settings);
        TargetDescription target = target(architecture == null ? hostTarget().arch.getName() : architecture);
        HotSpotBackend backend = start(target, options);
        HotSpotProviders providers = backend.getProviders();
        out.println("backend: " + backend.getClass().getName() + " for " + target.arch.getName() + " " + features(target.arch));
        out.println("lowerer: " + providers.getLowerer().getClass().getName());
        out.println("instrumentation: " + (backend.getRuntime().getInstrumentation() == null ? "none" : backend.getRuntime().getInstrumentation().getClass().getName()));
        Map<String, InvocationPlugin> plugins = providers.getGraphBuilderPlugins().getInvocationPlugins().getRegistrations();
        out.println("plugins (" + plugins.size() + "):");
        for (Map.Entry<String, InvocationPlugin> plugin : plugins.entrySet()) {
            out.println("  " + plugin.getKey() + " -> " + plugin.getValue().getClass().getName());
        }

        Suites suites = providers.getSuites().createSuites(options);
        printTier("high tier", suites.getHighTier(), out);
        printTier("mid tier", suites.getMidTier(), out);
        printTier("low tier", suites.getLowTier(), out);

        StructuredGraph graph = sampleGraph(options);
        out.println("sample graph: x + y < x - (3 + 4) ? (x + y) * (x - (3 + 4)) : x + y");
        printGraph(graph, out);
        compile(graph, suites, backend, (tier, compiled) -> {
            out.println("after the " + tier + ":");
            printGraph(compiled, out);
        });
        out.println("code:");
        for (String instruction : backend.emitCode(graph)) {
            out.println("  " + instruction);
        }
    }

    /**
     * Runs the graph through the high, mid and low tier of the suites, in the contexts the backend's
     * providers make, and hands it to the observer after each tier with the tier's name. Then, when
     * the graph's options turn path profiling on, the runtime's instrumentation profiles its paths.
     */
    public static void compile(StructuredGraph graph, Suites suites, HotSpotBackend backend, BiConsumer<String, StructuredGraph> afterTier) {
        HotSpotProviders providers = backend.getProviders();
        suites.getHighTier().apply(graph, new HighTierContext(providers, providers.getSuites().getDefaultGraphBuilderSuite(), OptimisticOptimizations.ALL));
        afterTier.accept("high tier", graph);
        suites.getMidTier().apply(graph, new MidTierContext(providers, backend, OptimisticOptimizations.ALL, null));
        afterTier.accept("mid tier", graph);
        suites.getLowTier().apply(graph, new LowTierContext(providers, backend));
        afterTier.accept("low tier", graph);
        Instrumentation instrumentation = backend.getRuntime().getInstrumentation();
        // the policy is an option of the runtime's instrumentation: path profiling is on unless Disabled
        OptionDescriptor policy = OptionsParser.lookup("PathProfilePolicy");
        if (instrumentation != null && policy != null && !"Disabled".equals(String.valueOf(policy.getOptionKey().getValue(graph.getOptions())))) {
            instrumentation.createPathProfiler(graph.getOptions()).profile(graph);
        }
    }

    private static TargetDescription hostTarget() {
        return JVMCI.getRuntime().getHostJVMCIBackend().getCodeCache().getTarget();
    }

    /**
     * The target of the architecture: this machine's when it runs the architecture, otherwise a
     * plain description with the features of a usual CPU of that architecture.
     */
    public static TargetDescription target(String architecture) {
        TargetDescription host = hostTarget();
        if (host.arch.getName().equalsIgnoreCase(architecture)) {
            return host;
        }
        switch (architecture.toLowerCase(Locale.ROOT)) {
            case "amd64":
                return new TargetDescription(new AMD64(EnumSet.of(AMD64.CPUFeature.SSE, AMD64.CPUFeature.SSE2, AMD64.CPUFeature.SSE3, AMD64.CPUFeature.SSSE3, AMD64.CPUFeature.SSE4_1,
                                AMD64.CPUFeature.SSE4_2, AMD64.CPUFeature.POPCNT, AMD64.CPUFeature.AVX, AMD64.CPUFeature.AVX2, AMD64.CPUFeature.AES), EnumSet.noneOf(AMD64.Flag.class)),
                                true, 16, 4096, true);
            case "aarch64":
                return new TargetDescription(new AArch64(EnumSet.of(AArch64.CPUFeature.FP, AArch64.CPUFeature.ASIMD, AArch64.CPUFeature.AES, AArch64.CPUFeature.PMULL,
                                AArch64.CPUFeature.SHA1, AArch64.CPUFeature.SHA2, AArch64.CPUFeature.CRC32), EnumSet.noneOf(AArch64.Flag.class)), true, 16, 4096, true);
            default:
                throw new IllegalArgumentException("unknown architecture " + architecture + "; expected amd64 or aarch64");
        }
    }

    /**
     * Loads the backend factories, picks the one named {@value #FACTORY_NAME} for the target's
     * architecture and builds its backend on a new runtime, with the JVMCI providers of this VM.
     */
    public static HotSpotBackend start(TargetDescription target, OptionValues options) {
        HotSpotBackendFactory factory = null;
        for (HotSpotBackendFactory candidate : ServiceLoader.load(HotSpotBackendFactory.class)) {
            if (candidate.getName().equals(FACTORY_NAME) && candidate.getArchitecture().isInstance(target.arch)) {
                factory = candidate;
            }
        }
        if (factory == null) {
            throw new IllegalArgumentException("no backend factory named " + FACTORY_NAME + " for " + target.arch.getName());
        }
        JVMCIBackend jvmci = JVMCI.getRuntime().getHostJVMCIBackend();
        // The code cache of this VM serves only its own architecture.
        CodeCacheProvider codeCache = jvmci.getCodeCache().getTarget().arch.getClass() == target.arch.getClass() ? jvmci.getCodeCache() : null;
        HotSpotGraalRuntimeProvider runtime = new HotSpotGraalRuntimeProvider(new GraalHotSpotVMConfig(HotSpotJVMCIRuntime.runtime().getConfigStore()), target);
        return factory.buildBackend(runtime, new CompilerConfiguration(), jvmci.getMetaAccess(), (HotSpotConstantReflectionProvider) jvmci.getConstantReflection(), codeCache, options);
    }

    private static String features(Architecture arch) {
        if (arch instanceof AMD64) {
            return ((AMD64) arch).getFeatures().toString();
        }
        return ((AArch64) arch).getFeatures().toString();
    }

    /** The sample: int (int x, int y) { int s = x + y; int d = x - (3 + 4); return s < d ? s * d : s; }, with 3 + 4 left for the tiers to fold. */
    public static StructuredGraph sampleGraph(OptionValues options) {
        StructuredGraph graph = new StructuredGraph.Builder(options, DebugContext.forOptions(options)).name("sample").build();
        ValueNode x = graph.addWithoutUnique(new ParameterNode(0, StampPair.createSingle(StampFactory.forInteger(32))));
        ValueNode y = graph.addWithoutUnique(new ParameterNode(1, StampPair.createSingle(StampFactory.forInteger(32))));
        ValueNode sum = graph.addOrUnique(new AddNode(x, y));
        ValueNode seven = graph.addWithoutUnique(new AddNode(ConstantNode.forInt(3, graph), ConstantNode.forInt(4, graph)));
        ValueNode difference = graph.addOrUnique(new SubNode(x, seven));
        ValueNode product = graph.addOrUnique(new MulNode(sum, difference));
        ValueNode result = graph.addOrUnique(new ConditionalNode(graph.addOrUnique(new IntegerLessThanNode(sum, difference)), product, sum));
        graph.start().setNext(graph.add(new ReturnNode(result)));
        return graph;
    }

    private static void printTier(String name, PhaseSuite<?> tier, PrintStream out) {
        out.println(name + " (" + tier.getClass().getName() + "):");
        int index = 1;
        for (BasePhase<?> phase : tier.getPhases()) {
            out.println("  " + index++ + ". " + (phase instanceof PhaseSuite ? phase.toString() : phase.getName()));
        }
    }

    /** One line per node: the node, its inputs in parentheses and its successors after an arrow. */
    private static void printGraph(StructuredGraph graph, PrintStream out) {
        for (Node node : graph.getNodes()) {
            StringBuilder line = new StringBuilder("  ").append(node.toString(Verbosity.Short));
            List<String> inputs = new ArrayList<>();
            for (Node input : node.inputs()) {
                inputs.add(Integer.toString(input.getId()));
            }
            if (!inputs.isEmpty()) {
                line.append('(').append(String.join(", ", inputs)).append(')');
            }
            List<String> successors = new ArrayList<>();
            for (Node successor : node.successors()) {
                successors.add(Integer.toString(successor.getId()));
            }
            if (!successors.isEmpty()) {
                line.append(" -> ").append(String.join(", ", successors));
            }
            out.println(line);
        }
    }
}
