/*
 * Groups lane-wise conversions. matchComponent accepts one sign extend, zero extend, narrow or
 * float conversion when the cost model allows more than one lane for it. matchGroup then requires
 * every match to apply the identical conversion and the cost model to cover the group's size. The
 * Replacement builds one node of the same class and parameters over the combined input vector and
 * shares it with an equal existing node.
 */
package com.oracle.graal.enterprise.vectorops;

import com.oracle.graal.enterprise.matching.Match;
import com.oracle.graal.enterprise.matching.Pattern;
import com.oracle.graal.enterprise.matching.Replacement;
import com.oracle.graal.enterprise.vectorcore.VectorCostModel;

import java.util.Collections;
import java.util.List;

import org.graalvm.compiler.graph.Node;
import org.graalvm.compiler.graph.NodeClass;
import org.graalvm.compiler.nodes.NodeView;
import org.graalvm.compiler.nodes.StructuredGraph;
import org.graalvm.compiler.nodes.ValueNode;
import org.graalvm.compiler.nodes.calc.FloatConvertNode;
import org.graalvm.compiler.nodes.calc.IntegerConvertNode;
import org.graalvm.compiler.nodes.calc.NarrowNode;
import org.graalvm.compiler.nodes.calc.SignExtendNode;
import org.graalvm.compiler.nodes.calc.UnaryNode;
import org.graalvm.compiler.nodes.calc.ZeroExtendNode;

/**
 * Lane-wise conversions: lanes that all apply the same conversion become one conversion of the
 * vector of their inputs, when the cost model gives that many lanes for it.
 */
public class ConvertVectorOperation extends Pattern<Match> {
    /**
     * generate builds a NarrowNode for any integer conversion that is neither a sign nor a zero
     * extend, so this list and that branch must change together.
     */
    private static final NodeClass<?>[] nodeClasses = new NodeClass<?>[]{SignExtendNode.TYPE, ZeroExtendNode.TYPE, NarrowNode.TYPE, FloatConvertNode.TYPE};

    public ConvertVectorOperation() {
        super(Match.class);
    }

    /**
     * Returns how many lanes of this conversion the cost model supports for count lanes, choosing
     * the float or the integer query by node class. The result is used as a lane count, not as a
     * price.
     */
    private static int lanes(UnaryNode convert, int count, VectorCostModel costModel) {
        if (convert instanceof FloatConvertNode) {
            return costModel.getFloatConvertCost(convert.getValue().stamp(NodeView.DEFAULT), convert.stamp(NodeView.DEFAULT), count, ((FloatConvertNode) convert).getFloatConvert());
        }
        return costModel.getIntegerConvertCost(convert.getValue().stamp(NodeView.DEFAULT), convert.stamp(NodeView.DEFAULT), count, ((IntegerConvertNode<?>) convert).getArithmeticOp());
    }

    /**
     * Same node class, and then the same float conversion or the same input and result bit widths.
     * Example: two sign extends from 8 to 32 bits match, but one from 8 to 32 and one from 16 to
     * 32 do not.
     */
    private static boolean sameConversion(UnaryNode a, UnaryNode b) {
        if (a.getNodeClass() != b.getNodeClass()) {
            return false;
        }
        if (a instanceof FloatConvertNode) {
            return ((FloatConvertNode) a).getFloatConvert() == ((FloatConvertNode) b).getFloatConvert();
        }
        IntegerConvertNode<?> x = (IntegerConvertNode<?>) a;
        IntegerConvertNode<?> y = (IntegerConvertNode<?>) b;
        return x.getInputBits() == y.getInputBits() && x.getResultBits() == y.getResultBits();
    }

    @Override
    public Match matchComponent(Node node, VectorCostModel costModel) {
        // Integer.MAX_VALUE asks for the widest support. An answer of 1 means the conversion
        // cannot be vectorized at all, so there is no match.
        if (matchesNodeClass(node) && lanes((UnaryNode) node, Integer.MAX_VALUE, costModel) > 1) {
            return new Match(this, 1, Collections.singletonList(((UnaryNode) node).getValue()), Collections.singletonList(node));
        }
        return null;
    }

    @Override
    public Replacement matchGroup(List<? extends Match> matches, VectorCostModel costModel) {
        UnaryNode first = (UnaryNode) matches.get(0).getNodes().get(0);
        for (Match match : matches) {
            // A group that mixes patterns or conversions, such as a sign extend next to a zero
            // extend, is rejected as a whole.
            if (match.getPattern() != this || !sameConversion(first, (UnaryNode) match.getNodes().get(0))) {
                return null;
            }
        }
        // Example: four matches need at least four lanes at count 4. If the cost model answers 2,
        // the group is dropped.
        if (lanes(first, matches.size(), costModel) < matches.size()) {
            return null;
        }
        return new Replacement(this) {
            @Override
            public ValueNode generate(StructuredGraph graph, List<? extends ValueNode> inputs) {
                ValueNode input = inputs.get(0);
                ValueNode convert;
                // The first match stands for every lane, because the loop above proved that all
                // lanes share its conversion.
                if (first instanceof FloatConvertNode) {
                    convert = new FloatConvertNode(((FloatConvertNode) first).getFloatConvert(), input);
                } else {
                    IntegerConvertNode<?> integer = (IntegerConvertNode<?>) first;
                    if (first instanceof SignExtendNode) {
                        convert = new SignExtendNode(input, integer.getInputBits(), integer.getResultBits());
                    } else if (first instanceof ZeroExtendNode) {
                        convert = new ZeroExtendNode(input, integer.getInputBits(), integer.getResultBits());
                    } else {
                        convert = new NarrowNode(input, integer.getInputBits(), integer.getResultBits());
                    }
                }
                // Reuses an equal node already in the graph and adds any inputs that are not yet
                // present.
                return graph.addOrUniqueWithInputs(convert);
            }
        };
    }

    @Override
    public NodeClass<?>[] getNodeClasses() {
        return nodeClasses;
    }

    @Override
    public String toString() {
        return "Convert";
    }
}
