/*
 * Recognizes an integer built by OR-ing zero- or sign-extended narrow values placed at distinct
 * bit offsets, and treats those narrow values as lanes of one vector. match walks the OR tree from
 * the root OrNode through matchNode, matchOr, matchLeftShift and matchConvert. These share a
 * per-bit sources array and a list of consumed nodes. match then checks that the bits split into
 * equal slots with one value per slot, and orders the lanes by the configured byte order.
 * matchGroup turns a group of such matches into a reinterpret of one vector value to a vector
 * stamp built from the roots' stamps.
 */
package com.oracle.graal.enterprise.patterns;

import com.oracle.graal.enterprise.vectorplugins.VectorStamp;
import com.oracle.graal.enterprise.vectorcore.VectorCostModel;
import com.oracle.graal.enterprise.matching.Match;
import com.oracle.graal.enterprise.matching.MatchTree;
import com.oracle.graal.enterprise.matching.Pattern;
import com.oracle.graal.enterprise.matching.Replacement;

import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.graalvm.compiler.core.common.type.PrimitiveStamp;
import org.graalvm.compiler.core.common.type.Stamp;
import org.graalvm.compiler.graph.Node;
import org.graalvm.compiler.graph.NodeClass;
import org.graalvm.compiler.nodes.NodeView;
import org.graalvm.compiler.nodes.StructuredGraph;
import org.graalvm.compiler.nodes.ValueNode;
import org.graalvm.compiler.nodes.calc.IntegerConvertNode;
import org.graalvm.compiler.nodes.calc.LeftShiftNode;
import org.graalvm.compiler.nodes.calc.OrNode;
import org.graalvm.compiler.nodes.calc.ReinterpretNode;
import org.graalvm.compiler.nodes.calc.SignExtendNode;
import org.graalvm.compiler.nodes.calc.ZeroExtendNode;

public class VectorToScalarPattern extends Pattern {
    
    /**
     * Decides lane order: little-endian puts the value at bit 0 in lane 0, and big-endian puts it
     * in the last lane.
     */
    private final ByteOrder byteOrder;

    public VectorToScalarPattern(ByteOrder byteOrder) {
        super(VectorToScalarMatch.class);
        this.byteOrder = byteOrder;
    }

    public VectorToScalarMatch match(Node node, VectorCostModel inputModel) {
        if (node instanceof OrNode) {
            OrNode or = (OrNode) node;
            Stamp rootStamp = or.stamp(NodeView.DEFAULT);
            int rootBits = PrimitiveStamp.getBits(rootStamp);
            ArrayList<Node> nodes = new ArrayList<>();
            nodes.add(node);
            // One slot per bit of the root; each slot is set to the value that supplies that bit,
            // and a bit claimed twice fails the match.
            ValueNode[] sources = new ValueNode[rootBits];
            if (!matchOr(or, sources, nodes)) {
                return null;
            }
            // Bit 0 must be covered, because the width of its value sets the lane width.
            if (sources[0] == null) {
                return null;
            }
            // Example for an int root: zext(b0) | zext(b1)<<8 | zext(b2)<<16 | sext(b3)<<24 with
            // byte inputs gives scalarBits 8 and four lanes; little-endian yields [b0, b1, b2, b3]
            // and big-endian [b3, b2, b1, b0].
            int scalarBits = PrimitiveStamp.getBits(sources[0].stamp(NodeView.DEFAULT));
            ValueNode[] inputs = new ValueNode[rootBits / scalarBits];
            int idx0, inc;
            if (byteOrder == ByteOrder.LITTLE_ENDIAN) {
                idx0 = 0;
                inc = 1;
            } else {
                assert(byteOrder == ByteOrder.BIG_ENDIAN);
                idx0 = inputs.length - 1;
                inc = -1;
            }
            int idx = 0;
            // Each pass consumes one slot of scalarBits bits, which must all hold the same value
            // of exactly that width; a gap, a mixed slot or a value of another width returns null.
            while (idx < rootBits) {
                // Match a single input.
                ValueNode input = sources[idx];
                idx++;
                if (input == null) {
                    return null;
                }
                if (scalarBits != PrimitiveStamp.getBits(input.stamp(NodeView.DEFAULT))) {
                    return null;
                }
                // Verify that the remaining bits of the input are filled correctly.
                for (int i = 1; i < scalarBits; i++) {
                    if (sources[idx] != input) {
                        return null;
                    }
                    idx++;
                }
                inputs[idx0] = input;
                idx0 += inc;
            }
            return new VectorToScalarMatch(this, 1, Arrays.asList(inputs), nodes, rootStamp);
        } else {
            return null;
        }
    }
    
    /*
     * Matches disjunct bits with OR or left-shift. 
     * Collects matched nodes and inputs (mostly leaf nodes representing scalar sources).
     * Returns false if matching fails. 
     */
    
    private static boolean matchNode(ValueNode node, ValueNode[] inputs, ArrayList<Node> nodes) {
        // A node with another user cannot be folded into the match, since its value is still
        // needed elsewhere; the root OR never passes through here, so its usages are not checked.
        if (node.getUsageCount() > 1) {
            return false;
        }
        nodes.add(node);
        if (node instanceof OrNode) {
            return matchOr((OrNode) node, inputs, nodes);
        }
        if (node instanceof LeftShiftNode) {
            return matchLeftShift((LeftShiftNode) node, inputs, nodes);
        }
        if (node instanceof ZeroExtendNode) {
            // A bare zero extension claims bits from 0 upward; a bare sign extension is rejected,
            // since its upper bits copy the sign instead of being zero.
            return matchConvert((IntegerConvertNode<?>) node, 0, inputs, nodes);
        }
        return false;
    }
    
    private static boolean matchOr(OrNode or, ValueNode[] inputs, ArrayList<Node> nodes) {
        return matchNode(or.getX(), inputs, nodes) && matchNode(or.getY(), inputs, nodes);
    }

    private static boolean matchLeftShift(LeftShiftNode lshift, ValueNode[] inputs, ArrayList<Node> nodes) {        
        // Only constant shift amounts are handled, because the shift decides which bit slots the
        // extended value claims.
        if (lshift.getY().isConstant()) {
            int shift = lshift.getY().asJavaConstant().asInt();
            if (lshift.getX() instanceof ZeroExtendNode) {
                return matchConvert((IntegerConvertNode<?>) lshift.getX(), shift, inputs, nodes);
            } else if (lshift.getX() instanceof SignExtendNode) {
                SignExtendNode sign = (SignExtendNode) lshift.getX();
                // A sign extension is allowed only when the shift pushes every copied sign bit out
                // of the result, as with an 8-to-32-bit extension shifted by 24; with a shift of
                // 16, 16 + 8 != 32 and the match fails.
                if (shift + sign.getInputBits() == sign.getResultBits()) {
                    return matchConvert((IntegerConvertNode<?>) lshift.getX(), shift, inputs, nodes);
                }
            }
        }
        return false;
    }
    
    private static boolean matchConvert(IntegerConvertNode<?> conv, int shift, ValueNode[] inputs, ArrayList<Node> nodes) {
        if (conv.getUsageCount() > 1) {
            return false;
        }
        nodes.add(conv);
        // Claims bits shift through shift + inputBits - 1 for the unextended value; running past
        // the root width or hitting an already claimed bit returns false.
        int bits = conv.getInputBits();
        for (int i = 0; i < bits; i++) {
            if (shift + i >= inputs.length || (inputs[shift + i] != null)) {
                return false;
            }
            inputs[shift + i] = conv.getValue();
        }
        return true;
    }

    @Override
    public Replacement matchGroup(@SuppressWarnings("rawtypes") List ms, final VectorCostModel costModel) {
        // Each lane of the vector stamp is the stamp of one match's root, in group order.
        final Stamp[] stamps = new Stamp[ms.size()];
        for (int i = 0; i < stamps.length; i++) {
            stamps[i] = ((VectorToScalarMatch) ms.get(i)).stamp;
        }
        return new Replacement(this) {
            private final Stamp vectorStamp = VectorStamp.create(stamps);

            @Override
            public ValueNode generate(StructuredGraph g, List<? extends ValueNode> in) {
                // bindAll binds every operand to one value, so generate receives a single input,
                // which is reinterpreted as a whole into the vector stamp.
                assert(in.size() == 1);
                return g.maybeAddOrUnique(ReinterpretNode.create(vectorStamp, in.get(0), NodeView.DEFAULT));
            }

            @Override
            public <M, C, V> void bindAll(MatchTree<M, C, V> tree) {
                // Every operand of every match in the tree is bound to this one new value rather
                // than to one value per lane.
                V roots = tree.newValue();
                for (M m : tree.getMatches()) {
                    for (C input : tree.getOperands(m)) {
                        tree.bind(roots, input);
                    }
                }
            }
        };
    }

    private static NodeClass<?>[] nodeClasses = new NodeClass<?>[] {
            OrNode.TYPE,
    };

    @Override
    public NodeClass<?>[] getNodeClasses() {
        return nodeClasses;
    }

    @Override
    public String toString() {
        return "VectorToScalar";
    }

    @Override
    public Match matchComponent(Node node, VectorCostModel inputModel) {
        return match(node, inputModel);
    }
    
    public static class VectorToScalarMatch extends Match {

        /**
         * The root OR's stamp, kept so that matchGroup can build the vector stamp.
         */
        private final Stamp stamp;

        public VectorToScalarMatch(Pattern<?> pattern, int replacements, List<Node> inputs, List<Node> nodes, Stamp stamp) {
            super(pattern, replacements, inputs, nodes);
            this.stamp = stamp;
        }

    }
}
