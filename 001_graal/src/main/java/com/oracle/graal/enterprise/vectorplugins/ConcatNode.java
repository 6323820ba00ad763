/*
 * Models a lane-wise blend of two vector inputs steered by a third vector, the selection mask,
 * whose lanes are 0 to take the first input and -1 to take the second. create and
 * selectionConstant build that mask as a constant node from an int array, canonicalization folds
 * the node away when the mask is all 0 or all -1, and emitArithmetic lowers it to one blend. Its
 * stamp is the VectorStamp join of all three inputs.
 */
package com.oracle.graal.enterprise.vectorplugins;

import java.util.Arrays;

import jdk.vm.ci.code.CodeUtil;
import jdk.vm.ci.meta.Constant;
import jdk.vm.ci.meta.JavaConstant;
import jdk.vm.ci.meta.PrimitiveConstant;
import jdk.vm.ci.meta.Value;

import org.graalvm.compiler.core.common.type.IntegerStamp;
import org.graalvm.compiler.core.common.type.Stamp;
import org.graalvm.compiler.graph.Node;
import org.graalvm.compiler.graph.NodeClass;
import org.graalvm.compiler.nodeinfo.NodeCycles;
import org.graalvm.compiler.nodeinfo.NodeInfo;
import org.graalvm.compiler.nodeinfo.NodeSize;
import org.graalvm.compiler.nodes.ConstantNode;
import org.graalvm.compiler.nodes.NodeView;
import org.graalvm.compiler.nodes.ValueNode;
import org.graalvm.compiler.nodes.calc.TernaryNode;
import org.graalvm.compiler.nodes.spi.CanonicalizerTool;
import org.graalvm.compiler.nodes.spi.NodeLIRBuilderTool;

import com.oracle.graal.enterprise.vectorcore.VectorCostModel;
import com.oracle.graal.enterprise.vectorlir.ArithmeticLIRTool;
import com.oracle.graal.enterprise.vectorlir.ArithmeticLowerable;

@NodeInfo(cycles = NodeCycles.CYCLES_1, size = NodeSize.SIZE_1)
public class ConcatNode extends TernaryNode implements ArithmeticLowerable {
    public static final NodeClass<ConcatNode> TYPE = NodeClass.create(ConcatNode.class);

    /**
     * The mask must carry a vector stamp, which the assertion checks.
     */
    public ConcatNode(ValueNode x, ValueNode y, ValueNode z) {
        super(TYPE, VectorStamp.join(x.stamp(NodeView.DEFAULT), y.stamp(NodeView.DEFAULT), z.stamp(NodeView.DEFAULT)), x, y, z);
        assert VectorStamp.isVectorStamp(z.stamp(NodeView.DEFAULT));
    }

    /**
     * The mask element stamp comes from the first lane of y, so y must already carry a VectorStamp
     * and the mask lanes get y's element width.
     */
    public static ConcatNode create(VectorCostModel costModel, ValueNode x, ValueNode y, int[] mask) {
        ValueNode maskNode = selectionConstant(costModel, ((VectorStamp) y.stamp(NodeView.DEFAULT)).getElementStamp(0), mask);
        return new ConcatNode(x, y, maskNode);
    }

    @Override
    public Stamp foldStamp(Stamp xs, Stamp ys, Stamp zs) {
        return VectorStamp.join(xs, ys, zs);
    }

    @Override
    public boolean inferStamp() {
        // Recomputes the join from the current inputs and reports whether the stamp changed.
        return updateStamp(VectorStamp.join(getX().stamp(NodeView.DEFAULT), getY().stamp(NodeView.DEFAULT), thirdInput().stamp(NodeView.DEFAULT)));
    }

    /**
     * Folds to the first input when every selection lane is the constant 0, and to the second
     * input when every lane is the constant -1.
     */
    public Node simplify(CanonicalizerTool tool, ValueNode x, ValueNode y, ValueNode mask) {
        boolean firstIdentity = true;
        boolean secondIdentity = true;
        VectorStamp selectionStamp = (VectorStamp) mask.stamp(NodeView.from(tool));
        // The loop stops once neither fold is still possible; any lane that is not a primitive
        // constant rules out both. A mask of length zero leaves both flags true and folds to x.
        for (int i = 0; (firstIdentity || secondIdentity) && i < selectionStamp.getLength(); ++i) {
            Stamp s = selectionStamp.getElementStamp(i);
            if (s.asConstant() != null && s.asConstant() instanceof PrimitiveConstant) {
                long c = ((PrimitiveConstant) s.asConstant()).asLong();
                firstIdentity &= (c == -1);
                secondIdentity &= (c == 0);
            } else {
                firstIdentity = false;
                secondIdentity = false;
            }
        }
        // Example: mask [0, 0, 0, 0] returns x, [-1, -1, -1, -1] returns y, and [-1, -1, 0, 0]
        // matches neither and keeps this node.
        if (secondIdentity) {
            return x;
        }
        if (firstIdentity) {
            return y;
        }
        return this;
    }

    private ValueNode firstInput() {
        return getX();
    }

    private ValueNode secondInput() {
        return getY();
    }

    private ValueNode thirdInput() {
        return getZ();
    }

    @Override
    public void emitArithmetic(NodeLIRBuilderTool nodeValueMap, ArithmeticLIRTool gen) {
        Stamp s1stamp = firstInput().stamp(NodeView.DEFAULT);
        Stamp s2stamp = secondInput().stamp(NodeView.DEFAULT);
        Stamp maskstamp = thirdInput().stamp(NodeView.DEFAULT);
        // All three stamps must be vectors; the mask operand goes last to emitBlend, after the two
        // data operands.
        assert s1stamp instanceof VectorStamp && s2stamp instanceof VectorStamp && maskstamp instanceof VectorStamp : "Unsupported stamps found for SIMD Concat";

        Value x = nodeValueMap.operand(getX());
        Value y = nodeValueMap.operand(getY());
        Value z = nodeValueMap.operand(getZ());
        nodeValueMap.setResult(this, gen.emitBlend(x, y, z));
    }

    public static ValueNode selectionConstant(VectorCostModel costModel, Stamp elementStamp, int[] mask) {
        int maskLength = mask.length;
        // Lane width in bits, e.g. a 4-byte element gives 32.
        int bits = costModel.getElementSize(elementStamp) * 8;
        // The padded lane count from the cost model must be at least mask.length, or the loop
        // below indexes past both arrays.
        int flengthWithFactor = costModel.getVectorLengthWithFactor(elementStamp, maskLength);
        // Selection mask should have the same element length as the second input
        Constant[] maskConstants = new Constant[flengthWithFactor];
        Stamp[] maskStamps = new Stamp[flengthWithFactor];
        // Lanes past mask.length keep the constant 0 with a [0, 0] stamp, so padding lanes select
        // from the first input.
        Arrays.fill(maskConstants, JavaConstant.forPrimitiveInt(bits, 0));
        Arrays.fill(maskStamps, IntegerStamp.create(bits, 0, 0));
        for (int i = 0; i < mask.length; i++) {
            long item = mask[i];
            assert item >= -1 && item <= 0 : "Selection must be either 0 (from the first input) or -1 (from the seocnd input)";
            maskConstants[i] = JavaConstant.forPrimitiveInt(bits, item);
            // For bits = 8, item -1 gives widenedItem 0xFF and a stamp with bounds [-1, -1] and
            // both bit masks 0xFF; item 0 gives all zeros.
            long widenedItem = item & CodeUtil.mask(bits);
            maskStamps[i] = IntegerStamp.create(bits, item, item, widenedItem, widenedItem);
        }
        VectorStamp selectionStamp = new VectorStamp(maskStamps);
        Constant maskConstant = new VectorConstant(maskConstants);
        ValueNode maskNode = new ConstantNode(maskConstant, selectionStamp);
        // When padding was added, the constant is wrapped in an IntrinsicNode carrying the
        // requested length mask.length.
        if (flengthWithFactor > mask.length) {
            maskNode = new IntrinsicNode(maskNode, mask.length);
        }
        return maskNode;
    }

    @Override
    public Node canonical(CanonicalizerTool tool, ValueNode forX, ValueNode forY, ValueNode forZ) {
        // Canonicalization applies only the identity folds in simplify.
        return simplify(tool, forX, forY, forZ);
    }
}
