/*
 * Recognizes narrowing conversions that extract one lane-sized slice of a wider integer. It
 * regroups such slices into a vector built from the wider value by shifting, narrowing and
 * reinterpreting its bits. matchNarrowing walks from a NarrowNode down through conversions and an
 * optional constant right shift, recording lane index, lane count and lane stamp in a Lane.
 * matchGroup then requires every Lane to come from the same value with compatible conversion
 * chains and to cover one unbroken run of lanes; its Replacement takes no inputs. The byte order
 * given to the constructor decides how a shift amount maps to a lane index.
 */
package com.oracle.graal.enterprise.patterns;

import com.oracle.graal.enterprise.matching.Match;
import com.oracle.graal.enterprise.matching.Pattern;
import com.oracle.graal.enterprise.matching.Replacement;
import com.oracle.graal.enterprise.vectorcore.VectorCostModel;
import com.oracle.graal.enterprise.vectorplugins.ShuffleNode;
import com.oracle.graal.enterprise.vectorplugins.VectorStamp;

import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.List;

import jdk.vm.ci.meta.JavaConstant;

import org.graalvm.compiler.core.common.type.PrimitiveStamp;
import org.graalvm.compiler.core.common.type.Stamp;
import org.graalvm.compiler.graph.Node;
import org.graalvm.compiler.graph.NodeClass;
import org.graalvm.compiler.nodes.NodeView;
import org.graalvm.compiler.nodes.StructuredGraph;
import org.graalvm.compiler.nodes.ValueNode;
import org.graalvm.compiler.nodes.calc.IntegerConvertNode;
import org.graalvm.compiler.nodes.calc.NarrowNode;
import org.graalvm.compiler.nodes.calc.ReinterpretNode;
import org.graalvm.compiler.nodes.calc.RightShiftNode;
import org.graalvm.compiler.nodes.calc.ShiftNode;
import org.graalvm.compiler.nodes.calc.UnsignedRightShiftNode;

public class ScalarToVectorPattern extends Pattern {

    /**
     * Decides whether lane 0 is the lowest (little-endian) or the highest (big-endian) slice of
     * the wide value.
     */
    private final ByteOrder byteOrder;

    public ScalarToVectorPattern(ByteOrder byteOrder) {
        super(Lane.class);
        this.byteOrder = byteOrder;
    }

    @SuppressWarnings("unchecked")
    public Lane matchNarrowing(Node component, VectorCostModel costModel) {
        if (component instanceof NarrowNode) {
            NarrowNode narrow = (NarrowNode) component;
            int targetSize = narrow.getResultBits();

            ArrayList<Node> matchedNodes = new ArrayList<>();
            ValueNode current = narrow;

            matchedNodes.add(current);

            // The input width of the deepest conversion is the width of the value being sliced;
            // the loop keeps overwriting it until it reaches a node that is not a conversion.
            int currentSize = ((IntegerConvertNode<?>) current).getInputBits();
            current = ((IntegerConvertNode<?>) current).getValue();
            while (current instanceof IntegerConvertNode) {
                matchedNodes.add(current);
                currentSize = ((IntegerConvertNode<?>) current).getInputBits();
                current = ((IntegerConvertNode<?>) current).getValue();
            }
            // Example: 64 bits narrowed to 16 gives 4 lanes, while narrowing 64 bits to 24 leaves
            // a remainder and is rejected.
            if (currentSize % targetSize != 0) {
                return null; // We don't support partial lanes
            }
            int allLanes = currentSize / targetSize;

            int firstIndex = 0;
            // A constant right shift by a multiple of the lane width selects a higher lane. With
            // 16-bit lanes of a 64-bit value, a shift of 32 gives index 2 little-endian and 4-2-1
            // = 1 big-endian. The shift and its amount join the matched nodes, and the shifted
            // value becomes the lane's input; any other shift stays as the input with index 0.
            if (current instanceof RightShiftNode || current instanceof UnsignedRightShiftNode) {
                ShiftNode shiftNode = (ShiftNode) current;
                JavaConstant constant = shiftNode.getY().asJavaConstant();
                if (constant != null) {
                    int shift = constant.asInt();
                    if (shift % targetSize == 0) {
                        firstIndex = shift / targetSize;
                        if (byteOrder == ByteOrder.BIG_ENDIAN) {
                            firstIndex = allLanes - firstIndex - 1;
                        }
                        matchedNodes.add(shiftNode);
                        current = shiftNode.getX();
                        matchedNodes.add(shiftNode.getY());
                    }
                }
            }
            // Arity 1 with no inputs: the source value is kept on the Lane rather than passed as a
            // match input.
            return new Lane(this, 1, current, matchedNodes, firstIndex, allLanes, narrow.stamp(NodeView.DEFAULT));
        } else {
            return null;
        }
    }

    /**
     * Strips conversions from value and returns the first node that is not a conversion. When
     * scrapList is given, each stripped conversion is appended to it, outermost first.
     */
    private static ValueNode unwrapConverts(ValueNode value, ArrayList<IntegerConvertNode<?>> scrapList) {
        ValueNode current = value;
        while (current instanceof IntegerConvertNode) {
            IntegerConvertNode<?> convert = (IntegerConvertNode<?>) current;
            if (scrapList != null) {
                scrapList.add(convert);
            }
            current = convert.getValue();
        }
        return current;
    }

    /**
     * True when each conversion in prefix matches the one at the same position in completeChain in
     * input width, result width and arithmetic op. An empty prefix always matches, and a prefix
     * longer than the chain never does.
     */
    private static boolean sameConvertChain(ArrayList<IntegerConvertNode<?>> prefix, ArrayList<IntegerConvertNode<?>> completeChain) {
        if (prefix.size() > completeChain.size()) {
            return false;
        }
        for (int i = 0; i < prefix.size(); i++) {
            IntegerConvertNode<?> node1 = prefix.get(i);
            IntegerConvertNode<?> node2 = completeChain.get(i);
            if (node1.getInputBits() != node2.getInputBits() || node1.getResultBits() != node2.getResultBits() || !node1.getArithmeticOp().equals(node2.getArithmeticOp())) {
                return false;
            }
        }
        return true;
    }

    @Override
    public Replacement matchGroup(List matches, VectorCostModel costModel) {
        BitSet usedLanes = new BitSet();
        ArrayList<IntegerConvertNode<?>> chain = new ArrayList<>();
        // Every lane must unwrap to this same base value; chain and biggestPack track the widest
        // lane input seen so far and its conversions.
        ValueNode pack = unwrapConverts(((Lane) matches.get(0)).getInput(), chain);
        ValueNode biggestPack = pack;
        int[] permutation = new int[matches.size()];
        Stamp[] elementStamps = new Stamp[matches.size()];
        int totalLanes = -1;
        for (int i = 0; i < matches.size(); i++) {
            Lane lane = (Lane) matches.get(i);
            ArrayList<IntegerConvertNode<?>> tempChain = new ArrayList<>();
            if (unwrapConverts(lane.getInput(), tempChain) != pack) {
                return null; // different underlying value
            }

            // A lane at least as wide as the current widest replaces it only if the old chain is a
            // prefix of the lane's chain. A narrower lane must have a chain that is a prefix of
            // the widest one.
            if (((PrimitiveStamp) lane.getInput().stamp(NodeView.DEFAULT)).getBits() >= ((PrimitiveStamp) biggestPack.stamp(NodeView.DEFAULT)).getBits()) {
                // matched lane has highest backing pack so far
                if (!sameConvertChain(chain, tempChain)) {
                    return null;
                }
                biggestPack = lane.getInput();
                chain = tempChain;
            } else {
                // current biggest pack remains biggest known
                if (!sameConvertChain(tempChain, chain)) {
                    return null;
                }
            }

            // Lane indices are positions within the wide value; permutation records them in group
            // order, and totalLanes keeps the largest lane count seen.
            usedLanes.set(lane.index);
            permutation[i] = lane.index;
            elementStamps[i] = lane.stamp;
            totalLanes = Math.max(lane.lanes, totalLanes);
        }

        // Shifting indices down by the lowest used lane makes the permutation start at 0; for
        // example, lanes 2 and 1 give [1, 0].
        int firstMatchedLane = usedLanes.nextSetBit(0);
        for (int i = 0; i < permutation.length; i++) {
            permutation[i] -= firstMatchedLane;
        }
        // nextSetBit from a set bit returns that same bit. The test therefore requires the used
        // lanes to run without a gap from the lowest one, for exactly as many lanes as there are
        // matches. This also rejects repeated lanes: lanes 1 and 1 leave a run of 1 against 2
        // matches.
        int firstUnmatchedLane = usedLanes.nextSetBit(firstMatchedLane);
        if (firstUnmatchedLane + matches.size() != usedLanes.nextClearBit(firstMatchedLane)) {
            return null; // We don't support reordering unused lanes in the middle of the vector
        }

        ValueNode source = biggestPack;
        VectorStamp vectorStamp = new VectorStamp(elementStamps);
        // The vector needs lane count times element width bits. Example: two 16-bit lanes need 32
        // bits, which a 64-bit source can supply; a source narrower than that is rejected.
        int neededBits = vectorStamp.getLength() * ((PrimitiveStamp) vectorStamp.getElementStamp(0)).getBits();
        int packBits = ((PrimitiveStamp) source.stamp(NodeView.DEFAULT)).getBits();
        if (neededBits > packBits) {
            return null;
        }

        return new Replacement(this) {
            @Override
            public ValueNode generate(StructuredGraph graph, List<? extends ValueNode> inputs) {
                assert inputs.size() == 0;
                ValueNode result = source;
                // Moves the lowest used lane to the bottom bits: with lanes 1 and 2 of 16 bits
                // each, the source shifts right by 16.
                if (firstMatchedLane > 0) {
                    ValueNode shift = RightShiftNode.create(result, firstMatchedLane * (((PrimitiveStamp) vectorStamp.getElementStamp(0)).getBits()), NodeView.DEFAULT);
                    result = graph.addOrUniqueWithInputs(shift);
                }
                // Narrowing drops the unused upper lanes, here keeping 32 of 64 bits, before the
                // bits are reinterpreted as the vector.
                if (neededBits < packBits) {
                    ValueNode narrow = NarrowNode.create(result, neededBits, NodeView.DEFAULT);
                    result = graph.maybeAddOrUnique(narrow);
                }
                result = graph.maybeAddOrUnique(ReinterpretNode.create(vectorStamp, result, NodeView.DEFAULT));
                // Lanes already in order need no shuffle, while a permutation such as [1, 0] does.
                boolean needShuffle = false;
                for (int i = 0; i < permutation.length; i++) {
                    if (permutation[i] != i) {
                        needShuffle = true;
                        break;
                    }
                }
                if (needShuffle) {
                    result = (ValueNode) graph.addOrUnique(new ShuffleNode(result, permutation));
                }
                return result;
            }
        };
    }

    private static NodeClass<?>[] nodeTypes = new NodeClass<?>[]{NarrowNode.TYPE};

    @Override
    public NodeClass<?>[] getNodeClasses() {
        return nodeTypes;
    }

    @Override
    public boolean allowsGroups() {
        return false;
    }

    @Override
    public String toString() {
        return "ScalarToVector";
    }

    @Override
    public Match matchComponent(Node component, VectorCostModel costModel) {
        return matchNarrowing(component, costModel);
    }

    public static class Lane extends Match {

        /**
         * Lane position within the wide value; the constructor checks that it lies in [0, lanes).
         */
        final int index;
        /**
         * Number of lane-sized slices in the wide value.
         */
        final int lanes;
        final Stamp stamp;
        /**
         * Value the slice is taken from once the narrowing chain and any matched shift are
         * removed; when a shift was absorbed, this may itself be a conversion.
         */
        final ValueNode input;

        public Lane(Pattern<?> pattern, int arity, ValueNode input, List<Node> nodes, int index, int lanes, Stamp stamp) {
            super(pattern, arity, Collections.emptyList(), nodes);
            assert 0 <= index && index < lanes;
            this.index = index;
            this.lanes = lanes;
            this.stamp = stamp;
            this.input = input;
        }

        public ValueNode getInput() {
            return input;
        }
    }
}
