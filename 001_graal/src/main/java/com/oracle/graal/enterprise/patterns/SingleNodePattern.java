/*
 * Matches one given node class a node at a time and vectorizes groups of such nodes through
 * functions supplied by the caller. widthFunction maps a stamp and a count to how many nodes may
 * share a vector. rewriteFunction builds the vector node from the vectorized inputs handed to the
 * Replacement, and the result goes into the graph through addOrUniqueWithInputs.
 */
package com.oracle.graal.enterprise.patterns;

import com.oracle.graal.enterprise.matching.Match;
import com.oracle.graal.enterprise.matching.Pattern;
import com.oracle.graal.enterprise.matching.Replacement;
import com.oracle.graal.enterprise.vectorcore.VectorCostModel;

import java.util.Collections;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Function;

import org.graalvm.compiler.core.common.type.Stamp;
import org.graalvm.compiler.graph.Node;
import org.graalvm.compiler.graph.NodeClass;
import org.graalvm.compiler.nodes.NodeView;
import org.graalvm.compiler.nodes.StructuredGraph;
import org.graalvm.compiler.nodes.ValueNode;

public class SingleNodePattern extends Pattern<Match> {

    private final NodeClass<?> nodeClass;
    private final int arity;
    private final BiFunction<Stamp, Integer, Integer> widthFunction;
    private final Function<List<? extends ValueNode>, ValueNode> rewriteFunction;

    public SingleNodePattern(NodeClass<?> nodeClass, int arity, BiFunction<Stamp, Integer, Integer> widthFunction, Function<List<? extends ValueNode>, ValueNode> rewriteFunction) {
        super(Match.class);
        this.arity = arity;
        this.nodeClass = nodeClass;
        this.widthFunction = widthFunction;
        this.rewriteFunction = rewriteFunction;
    }

    @Override
    public Match matchComponent(Node component, VectorCostModel costModel) {
        if (component.getNodeClass() == nodeClass) {
            // A node is accepted only when the width function, given the node's first input stamp
            // and its input count, returns a positive width.
            if (widthFunction.apply(((ValueNode) component.inputs().first()).stamp(NodeView.DEFAULT), component.inputs().count()) > 0) {
                return new Match(this, arity, component.inputs().snapshot(), Collections.singletonList(component));
            }
        }
        return null;
    }

    @Override
    public Replacement matchGroup(List<? extends Match> matches, VectorCostModel costModel) {
        for (Match match : matches) {
            // Every match in the group must come from this very pattern instance, so nodes matched
            // by another SingleNodePattern are never mixed in.
            if (match.getPattern() != this) {
                return null;
            }
        }
        // Here the second argument is the group size. Example: a width of 4 for the first input's
        // stamp admits groups of up to four nodes and rejects five.
        if (matches.size() > widthFunction.apply(((ValueNode) matches.get(0).getInputs().get(0)).stamp(NodeView.DEFAULT), matches.size())) {
            return null;
        }

        return new Replacement(this) {
            @Override
            public ValueNode generate(StructuredGraph graph, List<? extends ValueNode> inputs) {
                return graph.addOrUniqueWithInputs(rewriteFunction.apply(inputs));
            }
        };
    }

    @Override
    public NodeClass<?>[] getNodeClasses() {
        // Returns a new one-element array on each call.
        return new NodeClass<?>[] {nodeClass};
    }

    @Override
    public String toString() {
        return nodeClass.shortName();
    }
}
