/*
 * Base for operations that only advertise node classes. Both match methods always return null, so
 * no component or group is ever formed from them, while getNodeClasses and toString expose the
 * classes and name given to the constructor.
 */
package com.oracle.graal.enterprise.vectorops;

import com.oracle.graal.enterprise.matching.Match;
import com.oracle.graal.enterprise.matching.Pattern;
import com.oracle.graal.enterprise.matching.Replacement;
import com.oracle.graal.enterprise.vectorcore.VectorCostModel;

import java.util.List;

import org.graalvm.compiler.graph.Node;
import org.graalvm.compiler.graph.NodeClass;

/**
 * An operation that only names the node classes a target can vectorize: it matches no single node
 * and forms no group.
 */
abstract class NodeClassOperation extends Pattern<Match> {
    private final String name;
    private final NodeClass<?>[] nodeClasses;

    NodeClassOperation(String name, NodeClass<?>... nodeClasses) {
        super(Match.class);
        this.name = name;
        // The varargs array is stored as passed and getNodeClasses returns that same array, so
        // callers share it.
        this.nodeClasses = nodeClasses;
    }

    @Override
    public Match matchComponent(Node node, VectorCostModel costModel) {
        return null;
    }

    @Override
    public Replacement matchGroup(List<? extends Match> matches, VectorCostModel costModel) {
        return null;
    }

    @Override
    public NodeClass<?>[] getNodeClasses() {
        return nodeClasses;
    }

    @Override
    public String toString() {
        return name;
    }
}
