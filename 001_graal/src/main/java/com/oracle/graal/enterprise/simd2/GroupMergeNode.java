/*
 * Lowers a group whose components are drawn from several input groups into one vector value. It
 * first maps each result component to its lane in a virtual concatenation of the inputs, in which
 * the last input occupies the lowest lanes. It then picks one of three strategies: return or
 * shuffle a lone input, shuffle and blend every input into a full-width vector, or concatenate all
 * inputs and shuffle the result. Inputs are turned into values through the supplied lowering
 * function; the register callback is not used here.
 */
package com.oracle.graal.enterprise.simd2;

import com.oracle.graal.enterprise.cse.BlockAnalysis;
import com.oracle.graal.enterprise.vectorplugins.ConcatNode;
import com.oracle.graal.enterprise.vectorplugins.ConcatNode2;
import com.oracle.graal.enterprise.vectorplugins.ShuffleNode;

import java.util.Arrays;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;

import org.graalvm.compiler.graph.NodeClass;
import org.graalvm.compiler.graph.NodeInputList;
import org.graalvm.compiler.nodeinfo.NodeCycles;
import org.graalvm.compiler.nodeinfo.NodeInfo;
import org.graalvm.compiler.nodeinfo.NodeSize;
import org.graalvm.compiler.nodes.StructuredGraph;
import org.graalvm.compiler.nodes.ValueNode;

@NodeInfo(cycles = NodeCycles.CYCLES_UNKNOWN, size = NodeSize.SIZE_UNKNOWN)
public final class GroupMergeNode extends SimdGroup<SimdComponent> {
    public static final NodeClass<GroupMergeNode> TYPE = NodeClass.create(GroupMergeNode.class);

    // COMPOSITION
    @Input NodeInputList<SimdGroup<?>> inputs;

    public GroupMergeNode(List<? extends SimdComponent> components) {
        super(TYPE, components);
        // Starts with no inputs; they are added through the live list that getInputs returns.
        this.inputs = new NodeInputList<>(this);
    }

    public List<SimdGroup<?>> getInputs() {
        return inputs;
    }

    @Override
    public ValueNode lower(BlockAnalysis an, StructuredGraph graph, Function<SimdGroup<?>, ValueNode> lowering, BiConsumer<SimdGroup<?>, ValueNode> register) {
        List<SimdComponent> mergedComponents = getComponents();
        int[] indices = new int[mergedComponents.size()];
        // First we need to calculate the index remapping
        for (int i = 0; i < mergedComponents.size(); i++) {
            SimdComponent remap = mergedComponents.get(i);
            int index = 0;
            boolean found = false;
            for (int j = inputs.size() - 1; j >= 0; j--) {
                SimdGroup<?> in = inputs.get(j);
                // Fast path: the component already sits at lane i of the concatenation, so its
                // index is i itself.
                if (i - index >= 0 && i - index < in.getComponents().size() && remap.equals(in.getComponents().get(i - index))) {
                    index = i;
                    found = true;
                    break;
                }
                int at = in.getComponents().indexOf(remap);
                if (at != -1) {
                    index += at;
                    found = true;
                    break;
                } else {
                    // Not in this input: skip past all of its lanes and keep searching the next
                    // input.
                    index += in.getComponents().size();
                }
            }
            assert found : "Destination component not found in the source component list : " + remap;
            indices[i] = index;
        }
        // Then find the largest input size and the total number of input components
        int vectorSize = 0;
        int total = 0;
        for (SimdGroup<?> in : getInputs()) {
            vectorSize = Math.max(in.getComponents().size(), vectorSize);
            total += in.getComponents().size();
        }

        // True only when every result lane reads the same lane of the concatenation.
        boolean isOnlyPermute = true;
        for (int i = 0; isOnlyPermute && i < indices.length; i++) {
            isOnlyPermute = indices[i] == i;
        }
        // If there is only a single vector input to this merge we can
        // just shuffle the mapping
        if (inputs.size() == 1) {
            // A same-size identity mapping needs no new node; otherwise indices select lanes of
            // the single input, e.g. [1,0] swaps two lanes.
            if (isOnlyPermute && inputs.get(0).getComponents().size() == indices.length) {
                return lowering.apply(inputs.get(0));
            } else {
                return (ValueNode) graph.addWithoutUnique(new ShuffleNode(lowering.apply(inputs.get(0)), indices));
            }
        }
        // With multiple inputs, if the largest input is as large as the result and the provider
        // supports the full vector length, the inputs are shuffled and blended together
        if (vectorSize == indices.length && an.getProvider().getElementSizeForCount(an.stampOf(getComponents().get(0)), getComponents().size()) == getComponents().size()) {
            // One lane map per input, each as long as the result: lane i holds the input-local
            // lane feeding result lane i, or -1 when another input feeds it.
            int[][] shuffles = new int[inputs.size()][];
            for (int i = 0; i < shuffles.length; i++) {
                shuffles[i] = new int[indices.length];
            }
            // With indices [2,0] over inputs [A,B] and [C,D], this yields [0,-1] for the first
            // input and [-1,0] for the second.
            for (int i = 0; i < indices.length; i++) {
                int index = indices[i];
                int lo = 0;
                for (int j = inputs.size() - 1; j >= 0; j--) {
                    SimdGroup<?> in = inputs.get(j);
                    if (index >= lo && index < lo + in.getComponents().size()) {
                        shuffles[j][i] = index - lo;
                    } else if (i < shuffles[j].length) {
                        shuffles[j][i] = -1;
                    }
                    lo += in.getComponents().size();
                }
            }
            ValueNode lowered = null;
            for (int i = 0; i < inputs.size(); i++) {
                SimdGroup<?> in = inputs.get(i);
                int[] shuffle = shuffles[i];
                // unknown becomes this input's lane selection: unused lanes keep their own
                // position where the input has one, else read lane 0, and any departure from
                // identity requires a ShuffleNode.
                int[] unknown = Arrays.copyOf(shuffles[i], shuffles[i].length);
                boolean isPermute = true;
                for (int j = 0; j < shuffle.length; j++) {
                    if (unknown[j] < 0) {
                        if (j < in.getComponents().size()) {
                            unknown[j] = j;
                        } else {
                            unknown[j] = 0;
                            isPermute = false;
                        }
                    } else if (unknown[j] != j) {
                        isPermute = false;
                    }
                    // After this step, shuffle is a per-lane mask for ConcatNode.create, with 0
                    // where this input supplies nothing and -1 where it supplies the lane; [0,-1]
                    // becomes [-1,0].
                    shuffle[j] = shuffle[j] < 0 ? 0 : -1;
                }
                ValueNode loweredInput = lowering.apply(in);
                if (unknown.length > 1 && !isPermute) {
                    loweredInput = new ShuffleNode(loweredInput, unknown);
                }
                // From the second input on, the value built so far is combined with this input
                // under this input's mask; the first input only seeds the chain.
                if (lowered != null) {
                    loweredInput = ConcatNode.create(an.getProvider(), lowered, loweredInput, shuffle);
                }
                lowered = loweredInput;
            }
            // Nodes created above without graph.add are added here together with any inputs not
            // yet in the graph.
            return graph.addOrUniqueWithInputs(lowered);
        } else {
            // Otherwise the inputs are concatenated one after another
            ValueNode prev = lowering.apply(inputs.get(inputs.size() - 1));
            // Concatenates from the last input toward the first, so the last input lies in the
            // lowest lanes, matching the offsets used to compute indices.
            for (int i = inputs.size() - 2; i >= 0; i--) {
                SimdGroup<?> in = inputs.get(i);
                prev = (ValueNode) graph.addWithoutUnique(new ConcatNode2(prev, lowering.apply(in)));
            }
            // The shuffle is skipped only when the mapping is the identity and covers every
            // concatenated lane; taking 3 of 4 lanes in order still needs one.
            if (!isOnlyPermute || indices.length != total) {
                // The concatenation alone covers the identity permutation
                return (ValueNode) graph.addWithoutUnique(new ShuffleNode(prev, indices));
            } else {
                return prev;
            }
        }
    }
}
