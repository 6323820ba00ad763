/*
 * Records one pattern match: the pattern that produced it, its arity, the input nodes it consumes
 * and the nodes it covers.
 */
package com.oracle.graal.enterprise.matching;

import java.util.List;

import org.graalvm.compiler.graph.Node;

public class Match {
    private final Pattern<?> pattern;
    private final int arity;
    private final List<Node> inputs;
    private final List<Node> nodes;

    public Match(Pattern<?> pattern, int arity, List<Node> inputs, List<Node> nodes) {
        this.pattern = pattern;
        this.arity = arity;
        this.inputs = inputs;
        this.nodes = nodes;

        // The check passes only if this match reports the same pattern and is an instance of that
        // pattern's match class.
        assert pattern.cast(this) != null;
    }

    public Pattern<?> getPattern() {
        return pattern;
    }

    public int getArity() {
        return arity;
    }

    public List<Node> getInputs() {
        return inputs;
    }

    public List<Node> getNodes() {
        return nodes;
    }

    public String toString() {
        // Reads the first covered node, so nodes must be non-empty.
        return pattern.toString() + " " + nodes.get(0).toString();
    }
}
