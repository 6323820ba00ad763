package com.oracle.graal.phases.preciseinline.priorityinline;

import java.util.List;

import org.graalvm.compiler.nodes.Invoke;
import org.graalvm.compiler.nodes.StructuredGraph;

/**
 * Limits priority inlining to some invokes of the root graph; the other invokes stay calls.
 */
public interface InvokeAllowList {

    /** The invokes of the graph that may be inlined. */
    List<Invoke> getAllowedInvokes(StructuredGraph graph);
}
