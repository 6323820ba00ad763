/*
 * Merges single-lane reads (IntrinsicNode cuts) of one vector value into one wider read. matchKind
 * accepts only one-lane cuts. matchGroupKinds requires every cut to read the same vector, no lane
 * to repeat, and the lanes together to form one unbroken run. Lanes in increasing order become a
 * single IntrinsicNode over the run; any other order becomes a ShuffleNode over the source vector.
 */
package com.oracle.graal.enterprise.patterns;

import com.oracle.graal.enterprise.matching.KindPattern;
import com.oracle.graal.enterprise.matching.Match;
import com.oracle.graal.enterprise.matching.Replacement;
import com.oracle.graal.enterprise.vectorcore.VectorCostModel;
import com.oracle.graal.enterprise.vectorplugins.IntrinsicNode;
import com.oracle.graal.enterprise.vectorplugins.ShuffleNode;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.List;

import jdk.vm.ci.meta.JavaKind;

import org.graalvm.compiler.graph.Node;
import org.graalvm.compiler.graph.NodeClass;
import org.graalvm.compiler.nodes.StructuredGraph;
import org.graalvm.compiler.nodes.ValueNode;

/**
 * Groups accesses to distinct, contiguous lanes of a vector.
 */
public class ContiguousAccessPattern extends KindPattern<Match, ContiguousAccessPattern> {
    public ContiguousAccessPattern() {
        super(Match.class, ContiguousAccessPattern::new);
    }

    public ContiguousAccessPattern(JavaKind elementKind) {
        super(Match.class, elementKind);
    }

    @Override
    protected Match matchKind(Node node, VectorCostModel costModel) {
        if (node instanceof IntrinsicNode && ((IntrinsicNode) node).getLanes() == 1) {
            return new Match(this, 1, Collections.emptyList(), Collections.singletonList(node));
        } else {
            return null;
        }
    }

    @Override
    protected Replacement matchGroupKinds(List<? extends Match> matches, VectorCostModel costModel) {
        // Every match must read this same vector, which is taken from the first match, so the list
        // must not be empty.
        ValueNode pack = ((IntrinsicNode) matches.get(0).getNodes().get(0)).getValue();
        BitSet usedLanes = new BitSet();
        ArrayList<Integer> lanes = new ArrayList<>();

        for (Match match : matches) {
            IntrinsicNode node = (IntrinsicNode) match.getNodes().get(0);
            if (node.getValue() != pack) {
                return null;
            }
            // Each lane a cut covers goes into both the set, which catches repeats, and the list,
            // which keeps group order.
            for (int i = 0; i < node.getLanes(); i++) {
                int lane = i + node.getOffset();
                if (usedLanes.get(lane)) {
                    return null; // cannot group the same lane twice
                } else {
                    usedLanes.set(lane);
                }
                lanes.add(lane);
            }
        }
        int firstLane = usedLanes.nextSetBit(0);
        // This is the length of the run of set bits starting at the lowest lane. Example: lanes 1
        // and 3 give firstLane 1 and nextClearBit 2, a run of 1, which differs from the 2 lanes
        // collected, so the group is rejected.
        int contiguousLanes = (usedLanes.nextClearBit(firstLane) - 1) - firstLane + 1;
        if (lanes.size() != contiguousLanes) {
            return null; // we cannot group disconnected elements
        }

        // Checks whether the lanes appear in increasing consecutive order, such as 2,3,4, which
        // needs no reordering.
        boolean isMonotonous = true;
        for (int i = 1; i < lanes.size(); i++) {
            if (lanes.get(i - 1) + 1 != lanes.get(i)) {
                isMonotonous = false;
                break;
            }
        }
        if (isMonotonous) {
            return new Replacement(this) {
                @Override
                public ValueNode generate(StructuredGraph graph, List<? extends ValueNode> inputs) {
                    // A run such as 2,3,4 becomes a cut with offset 2 and 3 lanes.
                    return (ValueNode) graph.addOrUniqueWithInputs(new IntrinsicNode(pack, firstLane, contiguousLanes));
                }
            };
        } else {
            // For an out-of-order run such as 3,2,4, the shuffle takes lanes 3, 2 and 4 of the
            // source, using absolute lane numbers rather than offsets from firstLane.
            int[] permutation = new int[lanes.size()];
            for (int i = 0; i < permutation.length; i++) {
                permutation[i] = lanes.get(i);
            }
            return new Replacement(this) {
                @Override
                public ValueNode generate(StructuredGraph graph, List<? extends ValueNode> inputs) {
                    return (ValueNode) graph.addOrUniqueWithInputs(new ShuffleNode(pack, permutation));
                }
            };
        }
    }

    private static NodeClass<?>[] nodeTypes = new NodeClass<?>[]{IntrinsicNode.TYPE};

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
}
