/*
 * Recognizes scalar constants and merges a group of them into one vector ConstantNode; a scalar
 * constant is either a ConstantNode or a one-lane IntrinsicNode reading a constant. matchKind
 * accepts single nodes that have no inputs. matchGroupKinds checks the group size against the
 * width the cost model allows for the first element's stamp. It then returns a Replacement whose
 * generate gathers each element's constant and stamp in group order. Groups and nesting are both
 * refused.
 */
package com.oracle.graal.enterprise.patterns;

import com.oracle.graal.enterprise.matching.KindPattern;
import com.oracle.graal.enterprise.matching.Match;
import com.oracle.graal.enterprise.matching.Replacement;
import com.oracle.graal.enterprise.vectorcore.VectorCostModel;
import com.oracle.graal.enterprise.vectorplugins.IntrinsicNode;
import com.oracle.graal.enterprise.vectorplugins.VectorConstant;
import com.oracle.graal.enterprise.vectorplugins.VectorStamp;

import java.util.Collections;
import java.util.List;

import jdk.vm.ci.meta.Constant;
import jdk.vm.ci.meta.JavaKind;

import org.graalvm.compiler.core.common.type.Stamp;
import org.graalvm.compiler.graph.Node;
import org.graalvm.compiler.graph.NodeClass;
import org.graalvm.compiler.nodes.ConstantNode;
import org.graalvm.compiler.nodes.NodeView;
import org.graalvm.compiler.nodes.StructuredGraph;
import org.graalvm.compiler.nodes.ValueNode;

public class ConstantPattern extends KindPattern<Match, ConstantPattern> {

    public ConstantPattern() {
        super(Match.class, ConstantPattern::new);
    }

    protected ConstantPattern(JavaKind elementKind) {
        super(Match.class, elementKind);
    }

    @Override
    protected Match matchKind(Node node, VectorCostModel costModel) {
        // A plain constant needs no inputs, so the match lists none and holds just the node
        // itself.
        if (node instanceof ConstantNode) {
            return new Match(this, 1, Collections.emptyList(), Collections.singletonList(node));
        }
        if (node instanceof IntrinsicNode) {
            IntrinsicNode intrinsic = (IntrinsicNode) node;
            // Only a one-lane cut of a constant counts; generate relies on this to pull a single
            // element at the cut's offset.
            if (intrinsic.getLanes() == 1 && intrinsic.getValue() instanceof ConstantNode) {
                return new Match(this, 1, Collections.emptyList(), Collections.singletonList(node));
            }
        }
        return null;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected Replacement matchGroupKinds(List<? extends Match> matches, VectorCostModel costModel) {
        // A lone constant gains nothing from vectorizing, so groups of zero or one are rejected.
        if (matches.size() <= 1) {
            return null;
        }
        // The width comes from the first element's stamp only. Example: if the cost model returns
        // 4 for that stamp and four matches, the group is kept, while three matches against a
        // width of 4 are rejected.
        int width = costModel.getElementSizeForCount(((ValueNode) matches.get(0).getNodes().get(0)).stamp(NodeView.DEFAULT), matches.size());
        if (matches.size() != width) {
            return null;
        }

        return new Replacement(this) {

            @Override
            public ValueNode generate(StructuredGraph graph, List<? extends ValueNode> inputs) {
                // Element i of the vector takes the constant of match i, so the vector's lane
                // order follows the order of matches.
                Constant[] constants = new Constant[width];
                Stamp[] stamps = new Stamp[width];
                for (int i = 0; i < width; i++) {
                    Node node = matches.get(i).getNodes().get(0);
                    if (node instanceof ConstantNode) {
                        ConstantNode constant = (ConstantNode) matches.get(i).getNodes().get(0);
                        constants[i] = constant.getValue();
                        stamps[i] = constant.stamp(NodeView.DEFAULT);
                    } else if (node instanceof IntrinsicNode) {
                        IntrinsicNode intrinsic = (IntrinsicNode) node;
                        assert intrinsic.getLanes() == 1 : "Only length 1 cuts are supported!";
                        // The cut reads a vector constant, so its lane at the cut's offset becomes
                        // the scalar element, paired with the cut's own stamp.
                        constants[i] = ((VectorConstant) ((ConstantNode) intrinsic.getValue()).getValue()).getElement(intrinsic.getOffset());
                        stamps[i] = intrinsic.stamp(NodeView.DEFAULT);
                    }
                }
                // addOrUniqueWithInputs may hand back an equal node already in the graph instead
                // of the new one.
                return (ValueNode) graph.addOrUniqueWithInputs(new ConstantNode(new VectorConstant(constants), VectorStamp.create(stamps)));
            }
        };
    }

    /**
     * Node classes offered to this pattern, the same two kinds that matchKind accepts.
     */
    private static NodeClass<?>[] nodeTypes = new NodeClass<?>[]{ConstantNode.TYPE, IntrinsicNode.TYPE};

    @Override
    public NodeClass<?>[] getNodeClasses() {
        return nodeTypes;
    }

    @Override
    public boolean allowsGroups() {
        return false;
    }

    @Override
    public boolean allowsNesting() {
        return false;
    }

    @Override
    public String toString() {
        return "Constant";
    }
}
