/*
 * Defines the counter storage that instrumented compiled code writes to. A subclass maps a slot of
 * the instrumentation counter space to a node giving a base address. It rewrites the one-element
 * index array in place, so the caller reads the slot's position within that storage after the
 * call. It also builds foreign-call nodes that record a value where compiled code cannot address
 * the slot itself. Either call builder may return null, so callers must handle a store that offers
 * no such call.
 */
package com.oracle.graal.enterprise.instrumentation;

import com.oracle.graal.enterprise.profiling.dump.InstrumentationSupport;

import org.graalvm.compiler.core.common.spi.ForeignCallsProvider;
import org.graalvm.compiler.nodes.StructuredGraph;
import org.graalvm.compiler.nodes.ValueNode;
import org.graalvm.compiler.nodes.calc.FloatingNode;
import org.graalvm.compiler.nodes.extended.ForeignCallNode;

/**
 * Holds the counter slots of an {@link InstrumentationSupport} for compiled code: it tells the code
 * where a slot lives and gives the foreign calls that update slots the code can't address itself.
 */
public abstract class ProfileStore {
    protected ProfileStore(InstrumentationSupport profiles) {
    }

    /**
     * Finds the storage of the slot {@code index[0]}.
     *
     * @param index holds the slot of the instrumentation counter space; on return, the slot's index
     *            within the returned storage
     * @return a node giving the base address of the storage
     */
    public abstract FloatingNode allocateCounter(int[] index);

    /**
     * A call that records {@code value} in the slots of the point identified by
     * {@code constantHash}, or null if this store has none.
     */
    public abstract ForeignCallNode foreignCallAt(StructuredGraph graph, ValueNode value, int constantHash, ForeignCallsProvider foreignCalls);

    /**
     * A call that records {@code value}, or null if this store has none.
     */
    public abstract ForeignCallNode foreignCall(StructuredGraph graph, ValueNode value, ForeignCallsProvider foreignCalls);
}
