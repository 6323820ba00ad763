/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.nodes.graphbuilderconf;

import org.graalvm.compiler.core.common.type.StampPair;
import org.graalvm.compiler.debug.DebugContext;
import org.graalvm.compiler.nodes.PluginReplacementNode;
import org.graalvm.compiler.nodes.StructuredGraph;
import org.graalvm.compiler.nodes.ValueNode;

import jdk.vm.ci.meta.Assumptions;
import jdk.vm.ci.meta.JavaKind;
import jdk.vm.ci.meta.MetaAccessProvider;
import jdk.vm.ci.meta.ResolvedJavaMethod;

/** What an invocation plugin may do while the graph builder parses a call. */
public interface GraphBuilderContext {

    StructuredGraph getGraph();

    MetaAccessProvider getMetaAccess();

    /** Adds a node at the current parse position: a fixed node is placed in the control flow. */
    <T extends ValueNode> T add(T value);

    /** Adds a node and pushes it as the call's result of the given kind. */
    <T extends ValueNode> T addPush(JavaKind kind, T value);

    /** The method being parsed. */
    ResolvedJavaMethod getMethod();

    /** The bytecode index of the call being parsed. */
    int bci();

    /** The stamp of the value the call being parsed returns. */
    StampPair getInvokeReturnStamp(Assumptions assumptions);

    default Assumptions getAssumptions() {
        return getGraph().getAssumptions();
    }

    default DebugContext getDebug() {
        return getGraph().getDebug();
    }

    /** The value, for use where it must not be null; the stand-in builds no null check. */
    default ValueNode nullCheckedValue(ValueNode value) {
        return value;
    }

    default boolean isPluginEnabled(InvocationPlugin plugin) {
        return true;
    }

    /** True if this builder can leave the call to be tried again later by {@link #replacePlugin}. */
    default boolean canDeferPlugin(InvocationPlugin plugin) {
        return false;
    }

    /** True if this builder prefers to try a plugin again later rather than now. */
    default boolean shouldDeferPlugin(InvocationPlugin plugin) {
        return false;
    }

    /** Leaves the call to be tried again later through the replacement function. */
    default void replacePlugin(InvocationPlugin plugin, ResolvedJavaMethod targetMethod, ValueNode[] args, PluginReplacementNode.ReplacementFunction replacementFunction) {
        throw new UnsupportedOperationException("this graph builder cannot defer plugins");
    }
}
