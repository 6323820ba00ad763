/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.nodes.graphbuilderconf;

import org.graalvm.compiler.nodes.ValueNode;

import jdk.vm.ci.meta.ResolvedJavaMethod;

/**
 * Replaces a call while a graph is built. The graph builder calls {@link #execute}, which hands the
 * arguments to the {@code apply} of the same arity; a plugin overrides the arity it is registered
 * with. Returning false leaves the call as an invoke.
 */
public interface InvocationPlugin {

    /** The receiver of an instance call. */
    interface Receiver {
        ValueNode get();
    }

    /** True if the plugin may only be used where the call is inlined, not for the method itself. */
    default boolean inlineOnly() {
        return false;
    }

    default boolean apply(GraphBuilderContext b, ResolvedJavaMethod targetMethod, Receiver receiver) {
        return false;
    }

    default boolean apply(GraphBuilderContext b, ResolvedJavaMethod targetMethod, Receiver receiver, ValueNode arg) {
        return false;
    }

    default boolean apply(GraphBuilderContext b, ResolvedJavaMethod targetMethod, Receiver receiver, ValueNode arg1, ValueNode arg2) {
        return false;
    }

    default boolean apply(GraphBuilderContext b, ResolvedJavaMethod targetMethod, Receiver receiver, ValueNode arg1, ValueNode arg2, ValueNode arg3) {
        return false;
    }

    default boolean apply(GraphBuilderContext b, ResolvedJavaMethod targetMethod, Receiver receiver, ValueNode arg1, ValueNode arg2, ValueNode arg3, ValueNode arg4) {
        return false;
    }

    default boolean apply(GraphBuilderContext b, ResolvedJavaMethod targetMethod, Receiver receiver, ValueNode arg1, ValueNode arg2, ValueNode arg3, ValueNode arg4, ValueNode arg5) {
        return false;
    }

    /** Applies the plugin to the arguments, not counting the receiver. */
    default boolean execute(GraphBuilderContext b, ResolvedJavaMethod targetMethod, Receiver receiver, ValueNode[] args) {
        // In Graal, execute is passed the arguments with the receiver first and skips it for an
        // instance call. This stub takes the arguments without the receiver, so args[0] is already
        // the first declared parameter.
        switch (args.length) {
            case 0:
                return apply(b, targetMethod, receiver);
            case 1:
                return apply(b, targetMethod, receiver, args[0]);
            case 2:
                return apply(b, targetMethod, receiver, args[0], args[1]);
            case 3:
                return apply(b, targetMethod, receiver, args[0], args[1], args[2]);
            case 4:
                return apply(b, targetMethod, receiver, args[0], args[1], args[2], args[3]);
            case 5:
                return apply(b, targetMethod, receiver, args[0], args[1], args[2], args[3], args[4]);
            default:
                throw new IllegalArgumentException("no apply with " + args.length + " arguments");
        }
    }
}
