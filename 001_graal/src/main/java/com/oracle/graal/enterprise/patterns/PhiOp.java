/*
 * Recognizes loop phis and merges a group of them into one phi that carries a vector stamp.
 * matchKind accepts only loop ValuePhiNodes and takes the phi's incoming values as operands.
 * matchGroupKinds then checks that a group fits the vector length and shares one merge. It returns
 * a Replacement whose defaultValue builds the empty vector phi and whose generate fills in its
 * values.
 */
package com.oracle.graal.enterprise.patterns;

import com.oracle.graal.enterprise.vectorplugins.VectorStamp;
import com.oracle.graal.enterprise.vectorcore.VectorCostModel;
import com.oracle.graal.enterprise.matching.KindPattern;
import com.oracle.graal.enterprise.matching.Match;
import com.oracle.graal.enterprise.matching.Replacement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import jdk.vm.ci.meta.JavaKind;

import org.graalvm.compiler.core.common.type.Stamp;
import org.graalvm.compiler.graph.Node;
import org.graalvm.compiler.graph.NodeClass;
import org.graalvm.compiler.nodes.AbstractMergeNode;
import org.graalvm.compiler.nodes.NodeView;
import org.graalvm.compiler.nodes.StructuredGraph;
import org.graalvm.compiler.nodes.ValueNode;
import org.graalvm.compiler.nodes.ValuePhiNode;

public class PhiOp extends KindPattern<Match, PhiOp> {

    public PhiOp() {
        // The no-argument form passes PhiOp::new to KindPattern as a Function from JavaKind to
        // PhiOp, while the other constructor fixes one JavaKind.
        super(Match.class, (Function<JavaKind, PhiOp>) PhiOp::new);
    }

    public PhiOp(JavaKind vk) {
        super(Match.class, vk);
    }

    @Override
    protected Match matchKind(Node node, VectorCostModel cm) {
        if (node instanceof ValuePhiNode) {
            ValuePhiNode phi = (ValuePhiNode) node;
            if (phi.isLoopPhi()) {
                // Cost is 1. The operands are a snapshot of the phi's values, without its
                // merge, so later edits to the phi do not change them.
                return new Match(this, 1, new ArrayList<Node>(phi.values().snapshot()), Collections.singletonList(node));
            }
        }
        return null;
    }

    @Override
    protected Replacement matchGroupKinds(final List<? extends Match> ms, VectorCostModel costModel) {
        // A group needs at least two phis and no more than the vector length the cost model gives
        // for the first phi's stamp; with a length of 4, groups of 2, 3 or 4 phis pass, and groups
        // of 1 or 5 get null.
        if (ms.size() > 1) {
            final ValuePhiNode first = (ValuePhiNode) ms.get(0).getNodes().get(0);
            final int width = costModel.getVectorLength(first.stamp(NodeView.DEFAULT));
            if (!(ms.size() > width)) {
                // Every phi must hang off the same merge as the first, because the vector phi is
                // created on that one merge; a single mismatch rejects the whole group.
                final AbstractMergeNode merge = first.merge();
                for (Match m : ms) {
                    ValuePhiNode phi = (ValuePhiNode) m.getNodes().get(0);
                    if (phi.merge() != merge) {
                        return null;
                    }
                }
                return new Replacement(this) {

                    // Assigned only by defaultValue and extended by generate, so defaultValue must
                    // run before generate on the same Replacement.
                    private ValuePhiNode phiResult;

                    @Override
                    public ValueNode defaultValue(StructuredGraph g) {
                        // The vector stamp lists each phi's stamp in group order, so lane i of the
                        // new phi corresponds to ms.get(i).
                        Stamp[] stamps = new Stamp[ms.size()];
                        for (int i = 0; i < ms.size(); i++) {
                            stamps[i] = ((ValuePhiNode)ms.get(i).getNodes().get(0)).stamp(NodeView.DEFAULT);
                        }
                        Stamp stamp = VectorStamp.create(stamps);
                        // The phi starts with no values; generate appends them later, once the
                        // vector inputs exist.
                        phiResult = g.addOrUniqueWithInputs(new ValuePhiNode(stamp, merge, new ValueNode[0]));
                        return phiResult;
                    }

                    @Override
                    public ValueNode generate(StructuredGraph g, List<? extends ValueNode> in) {
                        // Values are appended in the order given, which becomes the order of the
                        // new phi's values.
                        for (final ValueNode n : in) {
                            phiResult.values().add(n);
                        }
                        return phiResult;
                    }

                };
            }
        }
        return null;
    }

    private static NodeClass<?>[] nodeClasses = new NodeClass<?>[] {
            ValuePhiNode.TYPE,
    };

    @Override
    public NodeClass<?>[] getNodeClasses() {
        return nodeClasses;
    }

    @Override
    public String toString() {
        return "Phi";
    }
}
