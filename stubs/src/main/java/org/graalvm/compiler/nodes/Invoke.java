/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.nodes;

import jdk.vm.ci.meta.ResolvedJavaMethod;

/** A call in the control flow. */
public interface Invoke extends StateSplit, FixedNodeInterface {

    /** Whether a call may be replaced by the callee's code, and from which source. */
    enum InlineControl {
        Normal,
        BytecodesOnly,
        Never
    }

    @Override
    FixedNode asNode();

    CallTargetNode callTarget();

    /** The bytecode index of the call in its method. */
    int bci();

    default ResolvedJavaMethod getTargetMethod() {
        return callTarget().targetMethod();
    }
}
