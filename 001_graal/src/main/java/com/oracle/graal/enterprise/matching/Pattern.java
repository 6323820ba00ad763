package com.oracle.graal.enterprise.matching;

import java.util.List;

import org.graalvm.compiler.graph.Node;
import org.graalvm.compiler.graph.NodeClass;

import com.oracle.graal.enterprise.vectorcore.VectorCostModel;

/**
 * Base matcher: matchComponent matches single nodes, and matchGroup turns a list of those matches
 * into a Replacement, or null.
 */
public abstract class Pattern<M extends Match> {
    private final Class<M> type;

    protected Pattern(Class<M> type) {
        this.type = type;
    }

    /**
     * Compares pattern identity, so a match from another instance of the same pattern class gives
     * null, not a cast.
     */
    public final M cast(Match m) {
        if (m.getPattern() == this) {
            return type.cast(m);
        }
        return null;
    }

    /**
     * Determine if the argument node n constitutes a logical pattern match for the Pattern.
     */
    public abstract M matchComponent(Node n, VectorCostModel costModel);

    /**
     * Returns null when the given matches cannot be replaced together.
     */
    public abstract Replacement matchGroup(List<? extends M> nodes, VectorCostModel costModel);

    /**
     * Returns an array of NodeClass, for which the pattern may generate matches.
     */
    public abstract NodeClass<?>[] getNodeClasses();

    /**
     * Exact NodeClass identity per entry; a subclass's node class does not count.
     */
    public boolean matchesNodeClass(Node node) {
        for (NodeClass<?> c : getNodeClasses()) {
            if (node.getNodeClass() == c) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether the scalar nodes of a lowered match are replaced by the vector result and removed.
     * Defaults to true.
     */
    public boolean isReplaceable() {
        return true;
    }

    /**
     * Both default to true.
     */
    public boolean allowsGroups() {
        return true;
    }

    public boolean allowsNesting() {
        return true;
    }
}
