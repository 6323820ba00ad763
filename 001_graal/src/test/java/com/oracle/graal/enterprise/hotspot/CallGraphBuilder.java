/*
 * Lets a test build a graph one call at a time, as the bytecode parser would: each call is offered
 * to its registered invocation plugin, which adds nodes back through this object's
 * GraphBuilderContext methods, and a call no plugin takes becomes an InvokeNode on the fixed
 * chain. add appends fixed nodes after last, addPush records a plugin's result in pushed, and call
 * returns that value. apply sets target before a plugin runs because getInvokeReturnStamp reads
 * it. returning closes the chain with a ReturnNode and gives back the graph.
 */
package com.oracle.graal.enterprise.hotspot;

import java.util.Arrays;

import org.graalvm.compiler.core.common.type.Stamp;
import org.graalvm.compiler.core.common.type.StampFactory;
import org.graalvm.compiler.core.common.type.StampPair;
import org.graalvm.compiler.debug.DebugContext;
import org.graalvm.compiler.nodes.CallTargetNode.InvokeKind;
import org.graalvm.compiler.nodes.ConstantNode;
import org.graalvm.compiler.nodes.FixedWithNextNode;
import org.graalvm.compiler.nodes.InvokeNode;
import org.graalvm.compiler.nodes.ParameterNode;
import org.graalvm.compiler.nodes.ReturnNode;
import org.graalvm.compiler.nodes.StructuredGraph;
import org.graalvm.compiler.nodes.ValueNode;
import org.graalvm.compiler.nodes.graphbuilderconf.GraphBuilderContext;
import org.graalvm.compiler.nodes.graphbuilderconf.InvocationPlugin;
import org.graalvm.compiler.nodes.graphbuilderconf.InvocationPlugins;
import org.graalvm.compiler.nodes.java.MethodCallTargetNode;

import jdk.vm.ci.hotspot.HotSpotConstantReflectionProvider;
import jdk.vm.ci.meta.Assumptions;
import jdk.vm.ci.meta.JavaKind;
import jdk.vm.ci.meta.MetaAccessProvider;
import jdk.vm.ci.meta.ResolvedJavaMethod;
import jdk.vm.ci.runtime.JVMCI;

/**
 * Builds a graph call by call as the graph builder does: a call with a plugin among the given ones
 * goes through it, any other call stays an invoke.
 */
public class CallGraphBuilder implements GraphBuilderContext {
    public static final MetaAccessProvider META = JVMCI.getRuntime().getHostJVMCIBackend().getMetaAccess();

    public final StructuredGraph graph;
    public final InvocationPlugins plugins;
    public FixedWithNextNode last;
    public JavaKind pushedKind;
    public ValueNode pushed;
    /**
     * The method of the call in progress; getInvokeReturnStamp reads its signature, so it means
     * something only after apply has set it.
     */
    private ResolvedJavaMethod target;

    /** A builder of the method's graph (none for a null method). */
    public CallGraphBuilder(InvocationPlugins plugins, ResolvedJavaMethod method) {
        this.plugins = plugins;
        // The graph uses HostStart's shared options, so plugins see the same option values as the
        // backends started there.
        graph = new StructuredGraph.Builder(HostStart.OPTIONS, DebugContext.forOptions(HostStart.OPTIONS)).method(method).build();
        last = graph.start();
    }

    /**
     * The name "<init>" selects a declared constructor and any other name a declared method; both
     * throw NoSuchMethodException when none matches.
     */
    public static ResolvedJavaMethod method(Class<?> holder, String name, Class<?>... parameters) throws NoSuchMethodException {
        return META.lookupJavaMethod(name.equals("<init>") ? holder.getDeclaredConstructor(parameters) : holder.getDeclaredMethod(name, parameters));
    }

    /** The next parameter of the graph. */
    public ValueNode parameter(Stamp stamp) {
        // The index is the count of parameters already in the graph, so parameters are numbered 0,
        // 1, 2 in the order this is called.
        return graph.addWithoutUnique(new ParameterNode(graph.getNodes().filter(ParameterNode.class).count(), StampPair.createSingle(stamp)));
    }

    /** The JavaKind object as a constant, as intrinsics taking a kind get it. */
    public ValueNode kind(JavaKind kind) {
        // The JavaKind enum object is turned into a non-null object constant through the host's
        // HotSpot constant reflection.
        HotSpotConstantReflectionProvider constants = (HotSpotConstantReflectionProvider) JVMCI.getRuntime().getHostJVMCIBackend().getConstantReflection();
        return ConstantNode.forConstant(StampFactory.objectNonNull(), constants.forObject(kind), META, graph);
    }

    /** Runs the plugin registered for the method, if any; true if it took the call. */
    public boolean apply(ResolvedJavaMethod method, ValueNode... args) {
        target = method;
        // Cleared so a plugin that takes the call without pushing leaves null, not the previous
        // call's value.
        pushed = null;
        InvocationPlugin plugin = plugins.lookupInvocation(method);
        boolean hasReceiver = !method.isStatic();
        // For an instance method args[0] is the receiver and the plugin gets the rest: args {r, x}
        // give receiver r and arguments {x}; a static method passes all args through.
        InvocationPlugin.Receiver receiver = hasReceiver ? () -> args[0] : null;
        return plugin != null && plugin.execute(this, method, receiver, hasReceiver ? Arrays.copyOfRange(args, 1, args.length) : args);
    }

    /** The call through its plugin, or else an invoke; gives the value it pushes. */
    public ValueNode call(ResolvedJavaMethod method, ValueNode... args) {
        // When no plugin takes the call, a static method becomes a static invoke and any other a
        // special invoke, typed by target's declared return type.
        if (!apply(method, args)) {
            InvokeKind kind = method.isStatic() ? InvokeKind.Static : InvokeKind.Special;
            pushed = add(new InvokeNode(graph.add(new MethodCallTargetNode(kind, method, args, getInvokeReturnStamp(null))), 0));
        }
        return pushed;
    }

    public StructuredGraph returning(ValueNode result) {
        last.setNext(graph.add(new ReturnNode(result)));
        return graph;
    }

    @Override
    public StructuredGraph getGraph() {
        return graph;
    }

    @Override
    public MetaAccessProvider getMetaAccess() {
        return META;
    }

    @Override
    public <T extends ValueNode> T add(T value) {
        // addOrUniqueWithInputs may give back an existing equal node, so callers must use the
        // returned node; only fixed-with-next nodes are linked into the chain.
        T added = graph.addOrUniqueWithInputs(value);
        if (added instanceof FixedWithNextNode) {
            last.setNext((FixedWithNextNode) added);
            last = (FixedWithNextNode) added;
        }
        return added;
    }

    @Override
    public <T extends ValueNode> T addPush(JavaKind kind, T value) {
        // pushedKind and pushed are both overwritten, so only the last push of a call is kept.
        T added = add(value);
        pushedKind = kind;
        pushed = added;
        return added;
    }

    @Override
    public ResolvedJavaMethod getMethod() {
        return graph.method();
    }

    @Override
    public int bci() {
        // Every call is reported at bytecode index 0.
        return 0;
    }

    @Override
    public StampPair getInvokeReturnStamp(Assumptions assumptions) {
        // The return type is resolved against target's declaring class; assumptions comes in as
        // null from call.
        return StampFactory.forDeclaredType(assumptions, target.getSignature().getReturnType(null).resolve(target.getDeclaringClass()), false);
    }
}
