/*
 * A low-tier phase that makes one pass over every graph node after final canonicalization and
 * rewrites vector operations into forms AMD64 can handle. run dispatches on node kind. Slices,
 * shuffles, mask tests and unsigned "below" compares each have their own lowering, and any other
 * value node with a VectorStamp goes to lowerUnaryNode, which handles negate, not, abs, shift
 * amounts, L2D conversion and constants. Most lowerings read the cost model through the lowering
 * provider, which must be a VectorizingLoweringProvider. Slice lowering can emit new ShuffleNode
 * and IntrinsicNode nodes, and lowerShuffle uses isShuffleLegal to choose between a native AMD64
 * shuffle node and a generic permute.
 */
package com.oracle.graal.enterprise.vector3;

import com.oracle.graal.enterprise.vectorcore.VectorCostModel;
import com.oracle.graal.enterprise.vectorcore.VectorizingLoweringProvider;
import com.oracle.graal.enterprise.vector2.VectorPermuteFactory;
import com.oracle.graal.enterprise.vector2.AMD64VectorShuffleNode;
import com.oracle.graal.enterprise.vectorplugins.VectorBroadcastNode;
import com.oracle.graal.enterprise.vectorplugins.VectorConstant;
import com.oracle.graal.enterprise.vectorplugins.IntrinsicNode;
import com.oracle.graal.enterprise.vectorplugins.MaskNode;
import com.oracle.graal.enterprise.vectorplugins.ShuffleNode;
import com.oracle.graal.enterprise.vectorplugins.VectorStamp;
import com.oracle.graal.enterprise.vectorplugins.VectorBitsNode;
import com.oracle.graal.enterprise.vectorplugins.ValueLowering;
import com.oracle.graal.enterprise.vectorcompare.VectorCompareNode;
import com.oracle.graal.enterprise.patterns2.AMD64LoweringConfig;

import java.util.Arrays;

import jdk.vm.ci.amd64.AMD64;
import jdk.vm.ci.code.Architecture;
import jdk.vm.ci.code.CodeUtil;
import jdk.vm.ci.meta.Constant;
import jdk.vm.ci.meta.JavaConstant;

import org.graalvm.compiler.asm.amd64.AVXKind;
import org.graalvm.compiler.core.common.calc.CanonicalCondition;
import org.graalvm.compiler.core.common.calc.FloatConvert;
import org.graalvm.compiler.core.common.type.FloatStamp;
import org.graalvm.compiler.core.common.type.IntegerStamp;
import org.graalvm.compiler.core.common.type.PrimitiveStamp;
import org.graalvm.compiler.core.common.type.Stamp;
import org.graalvm.compiler.debug.GraalError;
import org.graalvm.compiler.graph.Node;
import org.graalvm.compiler.nodes.ConstantNode;
import org.graalvm.compiler.nodes.LogicNode;
import org.graalvm.compiler.nodes.NodeView;
import org.graalvm.compiler.nodes.StructuredGraph;
import org.graalvm.compiler.nodes.ValueNode;
import org.graalvm.compiler.nodes.calc.AbsNode;
import org.graalvm.compiler.nodes.calc.AddNode;
import org.graalvm.compiler.nodes.calc.AndNode;
import org.graalvm.compiler.nodes.calc.CompareNode;
import org.graalvm.compiler.nodes.calc.FloatConvertNode;
import org.graalvm.compiler.nodes.calc.IntegerEqualsNode;
import org.graalvm.compiler.nodes.calc.IntegerLessThanNode;
import org.graalvm.compiler.nodes.calc.IntegerTestNode;
import org.graalvm.compiler.nodes.calc.NegateNode;
import org.graalvm.compiler.nodes.calc.NotNode;
import org.graalvm.compiler.nodes.calc.ReinterpretNode;
import org.graalvm.compiler.nodes.calc.ShiftNode;
import org.graalvm.compiler.nodes.calc.SubNode;
import org.graalvm.compiler.nodes.calc.XorNode;
import org.graalvm.compiler.phases.BasePhase;
import org.graalvm.compiler.phases.tiers.LowTierContext;

public class AMD64VectorLowering extends BasePhase<LowTierContext> {

    /**
     * Lowers vector slices, shuffles, mask tests and unsigned compares, and rewrites vector negate,
     * not, abs, shift, L2D conversion and constant nodes into forms supported on AMD64.
     */
    @Override
    public void run(final StructuredGraph graph, LowTierContext context) {
        // The rewrites are accepted only once final canonicalization has happened; at an earlier
        // stage the phase raises a GraalError instead of lowering anything.
        if (graph.isBeforeStage(StructuredGraph.StageFlag.FINAL_CANONICALIZATION)) {
            GraalError.shouldNotReachHere("AMD64VectorLowering must run after the final canonicalization");
        }
        // Nodes are replaced and added while this loop runs. Because the tests form an if-else
        // chain, a node that matches an earlier test is never passed to a later branch.
        for (Node n : graph.getNodes()) {
            if (n instanceof IntrinsicNode) {
                lowerSlice((IntrinsicNode) n, context);
            } else if (n instanceof ShuffleNode) {
                lowerShuffle((ShuffleNode) n, context);
            } else if (n instanceof MaskNode) {
                lowerVectorTest((MaskNode) n);
            } else if (isUnsignedCompare(n)) {
                lowerUnsignedCompare(n, context);
            } else if (n instanceof ValueNode) {  // potential unary operation
                ValueNode unaryNode = (ValueNode) n;
                Stamp unaryStamp = unaryNode.stamp(NodeView.DEFAULT);
                // Only nodes whose stamp is a VectorStamp are candidates; scalar value nodes are
                // skipped.
                if (unaryStamp instanceof VectorStamp) {
                    lowerUnaryNode(unaryNode, (VectorStamp) unaryStamp, context);
                }
            }
        }
    }

    /**
     * Decides whether a selector can use the in-lane AMD64 shuffle. Sizes are in bytes, and a
     * sub-lane is 32 bytes for 8-byte elements and 16 bytes otherwise. Example with eSize 4 and
     * vecSize 32: sub-lanes hold 4 elements and there are 2 of them, so {1,0,3,2,5,4,7,6} passes.
     * {1,0,3,2,4,5,7,6} fails, because sel[4] minus 4 is 0, which differs from sel[0] = 1. The
     * upper sub-lanes must repeat the first sub-lane's pattern offset by their base.
     */
    private static boolean isShuffleLegal(Architecture arch, int vecSize, int eSize, int[] sel) {
        // For example, 8-byte elements give 32/8 = 4 per sub-lane, and 2-byte elements give 16/2 =
        // 8.
        int numElementsPerSubLane = (eSize == 8 ? 32 : 16) / eSize;
        // Ceiling division, so a partial sub-lane counts as a whole one: vecSize 24 with eSize 4
        // gives 24/16 = 1, plus 1 for the remainder, for 2 sub-lanes.
        int numSubLanes = vecSize / (eSize == 8 ? 32 : 16) + (vecSize % (eSize == 8 ? 32 : 16) != 0 ? 1 : 0);
        // If the vector spans more than one sub-lane
        if (numSubLanes > 1) {
            // The selector length must be multiple of numElementsPerSubLane
            if (sel.length % numElementsPerSubLane != 0) {
                return false;
            }
        }

        // Word shuffles must keep elements 0-3 and 4-7 within their own half
        if (eSize == 2) {
            // Positions 0..3 may only select 0..3, and positions 4..7 only 4..7; a selector such
            // as {4,...} is rejected at once.
            for (int elementIdx = 0; elementIdx < sel.length && elementIdx < 4; elementIdx++) {
                if (sel[elementIdx] > 3) {
                    return false;
                }
            }
            for (int elementIdx = 4; elementIdx < sel.length && elementIdx < 8; elementIdx++) {
                if (sel[elementIdx] < 4 || sel[elementIdx] > 7) {
                    return false;
                }
            }
        }

        for (int elementIdx = 0; elementIdx < numElementsPerSubLane && elementIdx < sel.length; elementIdx++) {
            int selectorElement = sel[elementIdx];
            // If any of element idx in _sub-lane_ refers to cross-lane
            if (selectorElement >= numElementsPerSubLane) {
                return false;
            }
            // If element position idx from sub-lane s refers to element position from sub-lane i(i != s) (i.e.
            // differing sub-lane)
            for (int subLaneIdx = 1; subLaneIdx < numSubLanes; subLaneIdx++) {
                // -1 marks a selector slot with no defined source element.
                int emptyVal = -1;
                if (sel[subLaneIdx * numElementsPerSubLane + elementIdx] != emptyVal) {
                    // A defined slot in a higher sub-lane cannot mirror an undefined slot in the
                    // first sub-lane.
                    if (selectorElement == -1) {
                        return false;
                    }
                    if (sel[subLaneIdx * numElementsPerSubLane + elementIdx] - (subLaneIdx * numElementsPerSubLane) != selectorElement) {
                        return false;
                    }
                }
            }
        }

        if (!(((AMD64) arch).getFeatures().contains(AMD64.CPUFeature.AVX512F)) || (eSize < 8 || vecSize < 32)) {
            for (int idx = 0; idx < sel.length; idx++) {
                if (sel[idx] == -1) {
                    return false;
                }
            }
        }
        // A selector with any -1 entry is reported illegal here, so a true result means every slot
        // names a source element.
        for (int idx = 0; idx < sel.length; idx++) {
            if (sel[idx] == -1) {
                return false;
            }
        }
        return true;
    }

    /**
     * Replaces a ShuffleNode with either an AMD64VectorShuffleNode or a generic permute from
     * VectorPermuteFactory. Element size comes from the cost model in bytes, so four int lanes
     * give eSize 4 and vecSize 16.
     */
    private static void lowerShuffle(final ShuffleNode n, LowTierContext context) {
        VectorCostModel cm = ((VectorizingLoweringProvider) context.getLowerer()).getCostModel();
        StructuredGraph g = n.graph();
        Stamp stamp = n.stamp(NodeView.DEFAULT);
        assert stamp instanceof VectorStamp;
        VectorStamp vstamp = (VectorStamp) n.stamp(NodeView.DEFAULT);
        int eSize = cm.getElementSize(vstamp.getElementStamp(0));
        int vecSize = eSize * vstamp.getLength();
        // Byte elements always take the permute path, without consulting isShuffleLegal.
        if ((eSize <= 1) || (!isShuffleLegal(context.getTarget().arch, vecSize, eSize, n.getIndices()))) {
            // Fall back to a generic permute
            ValueNode permute = g.unique(VectorPermuteFactory.create(cm, n.getValue(), n.getIndices()));
            n.replaceAtUsagesAndDelete(permute);
        } else {
            // Replace ShuffleNode with AMD64VectorShuffleNode
            ValueNode vectorShuffle = g.addOrUnique(new AMD64VectorShuffleNode(n.stamp(NodeView.DEFAULT), n.getValue(), n.getIndices()));
            n.replaceAtUsagesAndDelete(vectorShuffle);
        }
    }

    /**
     * Lowers an IntrinsicNode that takes getLanes() elements starting at getOffset() from its
     * input vector. Misaligned or high-half slices are first turned into shuffles; all other
     * slices go to ValueLowering.
     */
    private static void lowerSlice(IntrinsicNode n, LowTierContext context) {

        VectorCostModel cm = ((VectorizingLoweringProvider) context.getLowerer()).getCostModel();

        Stamp s = n.stamp(NodeView.DEFAULT);
        Stamp es = s instanceof VectorStamp ? ((VectorStamp) s).getElementStamp(0) : s;
        final int elements = n.getLanes();
        // getElementSize is in bytes, so an int element gives 32 bits, and 4 lanes give totalBits
        // 128.
        final int elementBits = cm.getElementSize(es) * 8;
        final int totalBits = elementBits * elements;

        // Example: 4 lanes at offset 2 gives the shuffle indices {2,3,4,5}. The new ShuffleNode is
        // itself lowered through lowerShuffle.
        if (elements > 1 && n.getOffset() % elements != 0) {
            // Start index of slice isn't a multiple of the number of elements in the slice
            int[] indices = new int[n.getLanes()];
            for (int i = 0; i < indices.length; i++) {
                indices[i] = n.getOffset() + i;
            }
            n.replaceAtUsagesAndDelete(n.graph().addOrUnique(new ShuffleNode(n.getValue(), indices)));
            // This node will be processed again if needed
            return;
        }
        if (elements > 1 && totalBits <= 128) {
            assert elementBits > 0 : "Failed to get elementBits for stamp " + s;
            // Example: a slice of 2 longs at offset 2 from a 4-long source starts at bit 128. It
            // becomes a shuffle {2,3,-1,-1} followed by a slice of 2 elements at offset 0.
            if (n.getOffset() * elementBits >= 128) {
                // Move the sliced elements to the front, then slice from index 0
                int[] indices = new int[((VectorStamp) n.getValue().stamp(NodeView.DEFAULT)).getLength()];
                Arrays.fill(indices, -1);
                for (int i = 0; i < elements; i++) {
                    indices[i] = n.getOffset() + i;
                }
                StructuredGraph g = n.graph();
                ShuffleNode shuffle = g.unique(new ShuffleNode(n.getValue(), indices));
                n.replaceAtUsagesAndDelete(g.unique(new IntrinsicNode(shuffle, 0, elements)));
                return;
            }
        }
        // The graph is changed only when ValueLowering returns a node other than n.
        ValueNode lowered = ValueLowering.lower(n, context);
        if (lowered != n) {
            n.replaceAtUsagesAndDelete(lowered);
        }
    }

    /**
     * Dispatches a vector-stamped node to the rewrite for its class. Node types not listed here
     * are left unchanged.
     */
    private static void lowerUnaryNode(ValueNode n, VectorStamp stamp, LowTierContext context) {
        if (n instanceof NegateNode) {
            lowerNegate((NegateNode) n, stamp);
        } else if (n instanceof NotNode) {
            lowerNot((NotNode) n, stamp);
        } else if (n instanceof AbsNode) {
            lowerAbs((AbsNode) n, stamp);
        } else if (n instanceof ShiftNode) {
            lowerShiftAmount((ShiftNode<?>) n);
        } else if (n instanceof FloatConvertNode) {
            FloatConvertNode f2i = (FloatConvertNode) n;
            // L2D is rewritten only when the cost model reports that alignment is not required; in
            // every other case the conversion node stays as it is.
            if (f2i.getFloatConvert() == FloatConvert.L2D && !((VectorizingLoweringProvider) context.getLowerer()).getCostModel().requiresAlignment()) {
                lowerL2D(f2i, stamp);
            }
        } else if (n instanceof ConstantNode) {
            ValueLowering.lower((ConstantNode) n, stamp, context);
        }
    }

    /**
     * Integer lanes become 0 - x with a zero broadcast at the element width. Float lanes flip the
     * sign bit with an XOR, so 2.5 becomes -2.5 and 0.0 becomes -0.0.
     */
    private static void lowerNegate(NegateNode n, VectorStamp stamp) {

        StructuredGraph g = n.graph();
        Stamp es = stamp.getElementStamp(0);
        if (es instanceof IntegerStamp) {
            // x = 0 - x
            final int bits = ((IntegerStamp) es).getBits();
            ConstantNode vZero = g.unique(ConstantNode.forConstant(stamp, VectorConstant.broadcast((Constant) JavaConstant.forPrimitiveInt(bits, 0), stamp.getLength()), null));
            SubNode sub = new SubNode(vZero, n.getValue());
            // vZero is already in the graph but the SubNode is not, so addOrUniqueWithInputs
            // inserts the SubNode and deduplicates it.
            n.replaceAtUsagesAndDelete(g.addOrUniqueWithInputs(sub));
        } else if (es instanceof FloatStamp) {
            // x = x ^ signbit
            // The sign bit is the most significant bit.
            ConstantNode msb;
            if (((FloatStamp) es).getBits() == 32) {
                msb = ConstantNode.forFloat(Float.intBitsToFloat(0b10000000_00000000_00000000_00000000), g);
            } else {
                msb = ConstantNode.forDouble(Double.longBitsToDouble(0b10000000_00000000_00000000_00000000_00000000_00000000_00000000_00000000L), g);
            }
            ValueNode vmsb = g.unique(new VectorBroadcastNode(msb, stamp.getLength()));
            n.replaceAtUsagesAndDelete(g.unique(new XorNode(n.getValue(), vmsb)));
        } else {
            // Negate is handled here only for integer and float element stamps.
            throw GraalError.shouldNotReachHere();
        }
    }

    private static void lowerNot(NotNode n, VectorStamp stamp) {

        StructuredGraph g = n.graph();

        // CodeUtil.mask(bits) sets the low bits, for example 0xFF for 8-bit lanes. XOR with that
        // broadcast flips every bit of each lane.
        final int bits = ((PrimitiveStamp) stamp.getElementStamp(0)).getBits();
        ConstantNode vAllOnes = g.unique(ConstantNode.forConstant(stamp, VectorConstant.broadcast((Constant) JavaConstant.forPrimitiveInt(bits, CodeUtil.mask(bits)), stamp.getLength()), null));
        n.replaceAtUsagesAndDelete(g.unique(new XorNode(n.getValue(), vAllOnes)));
    }

    /**
     * Only float lanes are rewritten; integer abs nodes are left unchanged by this method.
     */
    private static void lowerAbs(AbsNode n, VectorStamp stamp) {

        // For floats, clear the sign bit
        if (stamp.getElementStamp(0) instanceof FloatStamp) {

            StructuredGraph g = n.graph();

            ConstantNode nonMsb;
            if (((FloatStamp) stamp.getElementStamp(0)).getBits() == 32) {
                // Every bit except the sign is set, so the AND maps -3.5 to 3.5 and -0.0 to 0.0
                // while leaving NaN payload bits unchanged.
                nonMsb = ConstantNode.forFloat(Float.intBitsToFloat(0b01111111_11111111_11111111_11111111), g);
            } else {
                nonMsb = ConstantNode.forDouble(Double.longBitsToDouble(0b01111111_11111111_11111111_11111111_11111111_11111111_11111111_11111111L), g);
            }
            ValueNode vnonMsb = g.unique(new VectorBroadcastNode(nonMsb, stamp.getLength()));
            n.replaceAtUsagesAndDelete(g.unique(new AndNode(n.getValue(), vnonMsb)));
        }
    }

    /**
     * Edits the shift node in place through setY instead of replacing it. The amount's stamp must
     * be an IntegerStamp.
     */
    private static void lowerShiftAmount(ShiftNode<?> n) {

        // Mask the shift amount unless its stamp already fits within the mask
        int mask = n.getShiftAmountMask();
        IntegerStamp stamp = (IntegerStamp) n.getY().stamp(NodeView.DEFAULT);
        // Example with mask 31: an amount whose upMask is 63 has bit 5 outside the mask, so an AND
        // with 31 is inserted. With an upMask of 15 the AND could change nothing, so it is
        // skipped.
        if ((stamp.upMask() & mask) != stamp.upMask()) {
            StructuredGraph g = n.graph();
            ConstantNode mask_c = ConstantNode.forInt(mask, g);
            AndNode and_v = g.unique(new AndNode(n.getY(), mask_c));
            n.setY(and_v);
        }
    }

    /**
     * Converts long lanes exactly within a limited range. Positive lanes work for 0 <= v < 2^52:
     * the bits 0x43300000_00000000 + 5, read as a double, are 2^52 + 5, and subtracting 2^52 gives
     * 5.0. Negative lanes work for -2^51 <= v < 0: 0x43380000_00000000 - 5 reads as 2^52 + 2^51 -
     * 5, and subtracting gives -5.0.
     */
    private static void lowerL2D(FloatConvertNode n, VectorStamp stamp) {

        // Add a magic constant to each long, reinterpret both the sum and the constant as doubles
        // and subtract them. The constant depends on whether the lane is known to be positive or
        // negative.

        ValueNode rhs = n.getValue();
        VectorConstant lconst;
        {
            JavaConstant[] ljs;
            int elements = stamp.getLength();
            ljs = new JavaConstant[elements];
            VectorStamp vrhsStamp = (VectorStamp) rhs.stamp(NodeView.DEFAULT);
            assert vrhsStamp.getLength() == elements;
            // Each lane chooses its own constant from its element stamp, so lanes of mixed known
            // sign are allowed, but a lane whose sign is not known is an error.
            for (int i = 0; i < elements; i++) {
                IntegerStamp is = (IntegerStamp) vrhsStamp.getElementStamp(i);
                if (AMD64LoweringConfig.isPositive(is)) {
                    ljs[i] = JavaConstant.forLong(0x43300000_00000000L); // 2**52
                } else if (AMD64LoweringConfig.isNegative(is)) {
                    ljs[i] = JavaConstant.forLong(0x43380000_00000000L); // 2**52 + 2**51
                } else {
                    throw GraalError.shouldNotReachHere("invalid vectorized L2D: " + is);
                }
            }
            lconst = new VectorConstant(ljs);
        }

        StructuredGraph g = n.graph();
        // The constant uses the long vector stamp of the input so that it can feed the integer
        // AddNode.
        ValueNode vlconst = g.unique(ConstantNode.forConstant(rhs.stamp(NodeView.DEFAULT), lconst, null));

        // The add is done on the integer bits, and only the sum is reinterpreted with the double
        // vector stamp.
        ValueNode rhs_d = g.maybeAddOrUnique(ReinterpretNode.create(stamp, g.unique(new AddNode(rhs, vlconst)), NodeView.DEFAULT));
        ValueNode consts_d = g.maybeAddOrUnique(ReinterpretNode.create(stamp, vlconst, NodeView.DEFAULT));

        ValueNode sub = g.unique(new SubNode(rhs_d, consts_d));
        n.replaceAndDelete(sub);
    }

    /**
     * Turns an ALL_ZEROS or ALL_ONES test of a vector into a scalar logic node.
     */
    private static void lowerVectorTest(MaskNode t) {
        ValueNode n = t.getValue();

        VectorStamp vs = (VectorStamp) n.stamp(NodeView.DEFAULT);

        assert (VectorStamp.isWellFormed(vs));

        IntegerStamp es = (IntegerStamp) vs.getElementStamp(0);
        int vecBits = vs.getLength() * es.getBits();
        // Full XMM/YMM vectors are tested directly; other sizes compare the extracted mask bits
        boolean avxTest = vecBits == AVXKind.AVXSize.XMM.getBytes() * 8 || vecBits == AVXKind.AVXSize.YMM.getBytes() * 8;
        if (avxTest) {
            ValueNode testNode = n;
            if (t.getKind() == MaskNode.MaskKind.ALL_ONES) {
                // IntegerTestNode(x, x) is true when x & x is 0, that is, when every bit is zero.
                // Testing NOT x instead yields true exactly when every bit of x is one.
                testNode = NotNode.create(testNode);
            }
            t.replaceAndDelete(t.graph().addOrUniqueWithInputs(IntegerTestNode.create(testNode, testNode, NodeView.DEFAULT)));
        } else {

            // One low bit is kept for each byte of the vector. For example, a 64-bit vector of
            // four shorts keeps mask(8) = 0xFF, and ALL_ONES then compares the masked bits against
            // 0xFF.
            ConstantNode lowVectorBits = ConstantNode.forLong(CodeUtil.mask(vecBits / 8));
            // The VectorBitsNode, the AndNode and lowVectorBits are not yet in the graph;
            // addOrUniqueWithInputs at the end inserts them together with cond.
            ValueNode vecBitsNode = new VectorBitsNode(n);
            ValueNode masked = AndNode.create(vecBitsNode, lowVectorBits, NodeView.DEFAULT);
            LogicNode cond;
            if (t.getKind() == MaskNode.MaskKind.ALL_ZEROS) {
                cond = IntegerEqualsNode.create(masked, ConstantNode.forLong(0L, t.graph()), NodeView.DEFAULT);
            } else {
                assert t.getKind() == MaskNode.MaskKind.ALL_ONES;
                cond = IntegerEqualsNode.create(masked, lowVectorBits, NodeView.DEFAULT);
            }
            t.replaceAndDelete(t.graph().addOrUniqueWithInputs(cond));
        }
    }

    /**
     * BT is the unsigned "below" condition. A VectorCompareNode qualifies on the condition alone,
     * whereas a CompareNode also needs a vector-stamped X.
     */
    private static boolean isUnsignedCompare(Node n) {
        if (n instanceof VectorCompareNode) {
            VectorCompareNode vc = (VectorCompareNode) n;
            if (vc.getCondition() == CanonicalCondition.BT) {
                return true;
            }
        }
        if (n instanceof CompareNode) {
            CompareNode compare = (CompareNode) n;
            return compare.condition() == CanonicalCondition.BT && compare.getX().stamp(NodeView.DEFAULT) instanceof VectorStamp;
        }
        return false;
    }

    /**
     * Rewrites an unsigned vector compare as a signed less-than. It does so only when the cost
     * model's countLanes query with Answer.NO returns 1; otherwise the node is left unchanged.
     */
    private static void lowerUnsignedCompare(Node n, LowTierContext context) {
        ValueNode x, y;
        StructuredGraph g;
        if (n instanceof VectorCompareNode) {
            VectorCompareNode vc = (VectorCompareNode) n;
            assert vc.getCondition() == CanonicalCondition.BT;
            x = vc.getX();
            y = vc.getY();
            g = vc.graph();
        } else {
            CompareNode c = (CompareNode) n;
            assert c.condition() == CanonicalCondition.BT;
            x = c.getX();
            y = c.getY();
            g = c.graph();
        }
        VectorStamp xs = (VectorStamp) x.stamp(NodeView.DEFAULT);
        IntegerStamp es = (IntegerStamp) xs.getElementStamp(0);
        AMD64LoweringConfig cm = (AMD64LoweringConfig) ((VectorizingLoweringProvider) context.getLowerer()).getCostModel();
        if (cm.countLanes(es, CanonicalCondition.BT, xs.getLength(), AMD64LoweringConfig.Answer.NO) == 1) {
            // Implement unsigned compare as signed compare with sign bits flipped
            // Do not flip sign bits if we know they already match
            assert cm.countLanes(es, CanonicalCondition.BT, xs.getLength(), AMD64LoweringConfig.Answer.YES) == xs.getLength();
            // The element's sign bit: 32-bit lanes give 1L << 31, which is 0x80000000.
            final long sign = 1L << (es.getBits() - 1);
            ValueNode newX;
            ValueNode newY;
            VectorStamp ys = (VectorStamp) y.stamp(NodeView.DEFAULT);
            assert xs.getLength() == ys.getLength();
            boolean flipSignBits = false;
            for (int i = 0; i < xs.getLength(); i++) {
                IntegerStamp xe = (IntegerStamp) xs.getElementStamp(i);
                IntegerStamp ye = (IntegerStamp) ys.getElementStamp(i);
                // A sign bit that is unknown in either operand forces the flip.
                if ((xe.downMask() & sign) != (xe.upMask() & sign) || (ye.downMask() & sign) != (ye.upMask() & sign)) {
                    flipSignBits = true;
                    break;
                }
                // The sign bits are known but differ. When all lanes have known, equal sign bits,
                // signed and unsigned order agree, so the XOR is skipped.
                if ((xe.upMask() & sign) != (ye.upMask() & sign)) {
                    flipSignBits = true;
                    break;
                }
            }
            if (flipSignBits) {
                // XOR with the sign bit maps unsigned order onto signed order. For example, x=1
                // and y=0xFFFFFFFF become 0x80000001 and 0x7FFFFFFF, so the signed test
                // -2147483647 < 2147483647 gives the unsigned answer, true.
                ConstantNode flipBits = g.addOrUniqueWithInputs(VectorConstant.createNode(JavaConstant.forPrimitiveInt(es.getBits(), sign), xs.getLength()));
                newX = g.addOrUniqueWithInputs(XorNode.create(x, flipBits, NodeView.DEFAULT));
                newY = g.addOrUniqueWithInputs(XorNode.create(y, flipBits, NodeView.DEFAULT));
            } else {
                newX = x;
                newY = y;
            }
            ValueNode cmp;
            if (n instanceof VectorCompareNode) {
                // LT is the signed less-than condition and replaces BT, using the possibly flipped
                // operands.
                cmp = g.addOrUnique(new VectorCompareNode(CanonicalCondition.LT, newX, newY));
            } else if (n instanceof CompareNode) {
                cmp = g.addOrUniqueWithInputs(IntegerLessThanNode.create(newX, newY, NodeView.DEFAULT));
            } else {
                throw GraalError.shouldNotReachHere();
            }
            n.replaceAtUsagesAndDelete(cmp);
        }
    }
}
