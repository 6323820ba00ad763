/*
 * Builds by hand the graphs of the small int methods at the end of this class and registers them
 * with a graph builder phase, so a compile asking that builder for one of these methods can be
 * given the graph made here. method resolves a declared method by name through JVMCI, and graph
 * starts an empty graph for it. adds and branch fill in a straight chain of additions or a two-way
 * branch that ends in a phi, with calls made by invoke. context wraps the same builder instance in
 * a phase suite, so graphs passed to register are the ones that suite sees.
 */
package com.oracle.graal.phases.preciseinline.priorityinline;

import org.graalvm.collections.EconomicMap;
import org.graalvm.compiler.core.common.type.Stamp;
import org.graalvm.compiler.core.common.type.StampFactory;
import org.graalvm.compiler.core.common.type.StampPair;
import org.graalvm.compiler.debug.DebugContext;
import org.graalvm.compiler.graph.Node;
import org.graalvm.compiler.java.GraphBuilderPhase;
import org.graalvm.compiler.nodes.BeginNode;
import org.graalvm.compiler.nodes.CallTargetNode.InvokeKind;
import org.graalvm.compiler.nodes.ConstantNode;
import org.graalvm.compiler.nodes.EndNode;
import org.graalvm.compiler.nodes.FixedNode;
import org.graalvm.compiler.nodes.IfNode;
import org.graalvm.compiler.nodes.InvokeNode;
import org.graalvm.compiler.nodes.MergeNode;
import org.graalvm.compiler.nodes.ParameterNode;
import org.graalvm.compiler.nodes.ReturnNode;
import org.graalvm.compiler.nodes.StructuredGraph;
import org.graalvm.compiler.nodes.ValueNode;
import org.graalvm.compiler.nodes.ValuePhiNode;
import org.graalvm.compiler.nodes.calc.AddNode;
import org.graalvm.compiler.nodes.calc.IntegerLessThanNode;
import org.graalvm.compiler.nodes.java.MethodCallTargetNode;
import org.graalvm.compiler.options.OptionKey;
import org.graalvm.compiler.options.OptionValues;
import org.graalvm.compiler.phases.OptimisticOptimizations;
import org.graalvm.compiler.phases.PhaseSuite;
import org.graalvm.compiler.phases.tiers.HighTierContext;
import org.graalvm.compiler.phases.util.Providers;

import jdk.vm.ci.meta.JavaKind;
import jdk.vm.ci.meta.MetaAccessProvider;
import jdk.vm.ci.meta.ResolvedJavaMethod;
import jdk.vm.ci.runtime.JVMCI;

/**
 * Graphs built by hand for the int methods below, as the graph builder would build them, and the
 * high tier context whose graph builder hands them out.
 */
public final class InliningGraphs {
    /**
     * Host JVMCI metadata access, used to turn reflective methods into resolved ones.
     */
    public static final MetaAccessProvider META = JVMCI.getRuntime().getHostJVMCIBackend().getMetaAccess();
    /**
     * The int stamp given to every parameter, call result and phi these graphs make.
     */
    static final Stamp INT = StampFactory.forKind(JavaKind.Int);

    public final OptionValues options;
    /**
     * One builder per instance, shared by register and by every context this instance creates.
     */
    private final GraphBuilderPhase graphBuilder = new GraphBuilderPhase();

    /**
     * The options come as alternating keys and values, e.g. (InliningCoefficient, 100.0), so the
     * array must have even length and a key in every even slot; otherwise the cast fails or the
     * index runs past the end.
     */
    public InliningGraphs(Object... optionPairs) {
        EconomicMap<OptionKey<?>, Object> map = OptionValues.newOptionMap();
        for (int i = 0; i < optionPairs.length; i += 2) {
            map.put((OptionKey<?>) optionPairs[i], optionPairs[i + 1]);
        }
        this.options = new OptionValues(map);
    }

    /**
     * Takes the first declared method with that name, so overloads are not told apart; an unknown
     * name throws IllegalArgumentException carrying the name.
     */
    public static ResolvedJavaMethod method(String name) {
        for (java.lang.reflect.Method m : InliningGraphs.class.getDeclaredMethods()) {
            if (m.getName().equals(name)) {
                return META.lookupJavaMethod(m);
            }
        }
        throw new IllegalArgumentException(name);
    }

    public StructuredGraph graph(String name) {
        // Each call makes a new empty graph for the named method, with its own debug context built
        // from this instance's options.
        return new StructuredGraph.Builder(options, new DebugContext(options)).method(method(name)).build();
    }

    /**
     * Reuses the graph's parameter at that index when one exists and otherwise adds an int one, so
     * asking twice for the same index gives the same node.
     */
    public static ParameterNode parameter(StructuredGraph graph, int index) {
        ParameterNode parameter = graph.getParameter(index);
        return parameter != null ? parameter : graph.addWithoutUnique(new ParameterNode(index, StampPair.createSingle(INT)));
    }

    /**
     * A static call with an int result to a method of this class; the invoke is added but not
     * linked, so the caller must set what precedes it and its next node. The bci tells the call
     * sites of one graph apart.
     */
    public static InvokeNode invoke(StructuredGraph graph, String target, int bci, ValueNode... arguments) {
        MethodCallTargetNode callTarget = graph.add(new MethodCallTargetNode(InvokeKind.Static, method(target), arguments, StampPair.createSingle(INT)));
        return graph.add(new InvokeNode(callTarget, bci));
    }

    /** Registers the graph as the one the graph builder makes for its method. */
    public StructuredGraph register(StructuredGraph graph) {
        graphBuilder.registerGraph(graph);
        return graph;
    }

    public HighTierContext context() {
        // A fresh suite whose only phase is the shared graph builder; the providers carry just
        // metadata access and constant reflection, and every other slot is null.
        PhaseSuite<HighTierContext> suite = new PhaseSuite<>();
        suite.appendPhase(graphBuilder);
        Providers providers = new Providers(META, null, JVMCI.getRuntime().getHostJVMCIBackend().getConstantReflection(), null, null, null, null, null, null, null, null);
        return new HighTierContext(providers, suite, OptimisticOptimizations.ALL);
    }

    /** The graph of a method returning its parameter plus 1, added the given number of times. */
    public StructuredGraph adds(String name, int count) {
        StructuredGraph graph = graph(name);
        // Each step adds the constant 1 to the previous value, so a count of 40 chains 40 adds,
        // and a count of 0 returns the parameter itself.
        ValueNode value = parameter(graph, 0);
        for (int i = 0; i < count; i++) {
            value = graph.addWithoutUnique(new AddNode(value, ConstantNode.forInt(1, graph)));
        }
        // The start leads straight to the return, so the graph has no control flow besides it.
        graph.start().setNext(graph.add(new ReturnNode(value)));
        return graph;
    }

    /**
     * The graph of {@code 0 < a ? thenValue : elseValue} where a value given by a method name is a
     * call of that method with parameter 1 (or a, without one) as argument.
     */
    public StructuredGraph branch(String name, double probability, String thenMethod, String elseMethod) {
        StructuredGraph graph = graph(name);
        ParameterNode a = parameter(graph, 0);
        // With two parameters, as in select(a, b), b is passed to the calls and the phi; with one
        // parameter, a serves both as the test and as the argument.
        ValueNode argument = method(name).getSignature().getParameterCount(false) > 1 ? parameter(graph, 1) : a;
        MergeNode merge = graph.add(new MergeNode());
        ValueNode[] values = new ValueNode[2];
        BeginNode[] begins = new BeginNode[2];
        String[] targets = {thenMethod, elseMethod};
        for (int i = 0; i < 2; i++) {
            begins[i] = graph.add(new BeginNode());
            EndNode end = graph.add(new EndNode());
            FixedNode last = end;
            // A null method name puts the argument itself into the phi, and that branch holds only
            // its end.
            if (targets[i] == null) {
                values[i] = argument;
            } else {
                // The then call gets bci 10 and the else call bci 20.
                InvokeNode invoke = invoke(graph, targets[i], 10 * (i + 1), argument);
                invoke.setNext(end);
                values[i] = invoke;
                last = invoke;
            }
            begins[i].setNext(last);
            // Ends are added then first, else second, so phi input 0 is values[0] and input 1 is
            // values[1].
            merge.addForwardEnd(end);
        }
        // The test is 0 < a; probability is that of the then side, so 0.9 sends 9 in 10 executions
        // to thenMethod.
        Node condition = graph.addOrUniqueWithInputs(new IntegerLessThanNode(ConstantNode.forInt(0), a));
        graph.start().setNext(graph.add(new IfNode((IntegerLessThanNode) condition, begins[0], begins[1], probability)));
        merge.setNext(graph.add(new ReturnNode(graph.addWithoutUnique(new ValuePhiNode(INT, merge, values)))));
        return graph;
    }

    public static int small(int a) {
        return a + 1;
    }

    public static int big(int a) {
        // Forty additions of 1, matching the 40 adds the tests build for big.
        return a + 1 + 1 + 1 + 1 + 1 + 1 + 1 + 1 + 1 + 1 + 1 + 1 + 1 + 1 + 1 + 1 + 1 + 1 + 1 + 1 + 1 + 1 + 1 + 1 + 1 + 1 + 1 + 1 + 1 + 1 + 1 + 1 + 1 + 1 + 1 + 1 + 1 + 1 + 1 + 1;
    }

    public static int twoCalls(int a) {
        return 0 < a ? small(a) : big(a);
    }

    public static int warm(int a) {
        return a;
    }

    public static int warmAfterTwoCalls(int a) {
        return warm(0 < a ? small(a) : big(a));
    }

    public static int select(int a, int b) {
        // select has two parameters, so branch passes b, not a, to big.
        return 0 < a ? b : big(b);
    }

    public static int callsSelect(int b) {
        // The constant 1 makes 0 < a true inside select, so its big call cannot be reached.
        return select(1, b);
    }

    public static int countDown(int a) {
        // Calls itself while a is positive, the recursive shape the unrolling test builds with
        // branch.
        return 0 < a ? countDown(a) : a;
    }

    public static int switchTwoCalls(int a) {
        return 0 < a ? big(a) : boundaryCall(a);
    }

    public static int boundaryCall(int a) {
        return a;
    }
}
