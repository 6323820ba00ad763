/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.core.aarch64;

import org.graalvm.compiler.core.gen.NodeMatchRules;
import org.graalvm.compiler.core.match.ComplexMatchResult;
import org.graalvm.compiler.lir.gen.LIRGeneratorTool;
import org.graalvm.compiler.nodes.ConstantNode;
import org.graalvm.compiler.nodes.IfNode;
import org.graalvm.compiler.nodes.NodeView;
import org.graalvm.compiler.nodes.ValueNode;
import org.graalvm.compiler.nodes.calc.BinaryNode;
import org.graalvm.compiler.nodes.calc.IntegerLessThanNode;
import org.graalvm.compiler.nodes.calc.LeftShiftNode;
import org.graalvm.compiler.nodes.calc.MulNode;
import org.graalvm.compiler.nodes.calc.NarrowNode;
import org.graalvm.compiler.nodes.calc.RightShiftNode;
import org.graalvm.compiler.nodes.calc.SignExtendNode;
import org.graalvm.compiler.nodes.calc.UnaryNode;
import org.graalvm.compiler.nodes.calc.ZeroExtendNode;

/**
 * The node match rules of AArch64: each rule fuses a group of scalar nodes into one instruction.
 * In the stand-in every rule declines (returns null), so each node is emitted by itself.
 */
public class AArch64NodeMatchRules extends NodeMatchRules {
    public AArch64NodeMatchRules(LIRGeneratorTool gen) {
        super(gen);
    }

    /** Whether all the nodes are of an integer kind. */
    protected boolean isNumericInteger(ValueNode... nodes) {
        for (ValueNode node : nodes) {
            if (!node.stamp(NodeView.DEFAULT).getStackKind().isNumericInteger()) {
                return false;
            }
        }
        return true;
    }

    /** Whether all the nodes are of a floating point kind. */
    protected boolean isNumericFloat(ValueNode... nodes) {
        for (ValueNode node : nodes) {
            if (!node.stamp(NodeView.DEFAULT).getStackKind().isNumericFloat()) {
                return false;
            }
        }
        return true;
    }

    public ComplexMatchResult mergeSignExtendByShiftIntoAddSub(BinaryNode binary, LeftShiftNode shift, ValueNode src, ValueNode a, ValueNode b) {
        return null;
    }

    public ComplexMatchResult mergeShiftDowncastIntoAddSub(BinaryNode binary, LeftShiftNode shift, ConstantNode amount, ValueNode src, ValueNode a) {
        return null;
    }

    public ComplexMatchResult mergePairShiftIntoAddSub(BinaryNode binary, RightShiftNode rightShift, ValueNode a, ValueNode b) {
        return null;
    }

    public ComplexMatchResult mergeShiftedPairShiftIntoAddSub(BinaryNode binary, LeftShiftNode shift, RightShiftNode rightShift, ValueNode a, ValueNode b) {
        return null;
    }

    public ComplexMatchResult extendedPointerAddShift(AArch64PointerAddNode address) {
        return null;
    }

    public ComplexMatchResult unsignedBitField(BinaryNode shift, ValueNode value, ConstantNode a) {
        return null;
    }

    public ComplexMatchResult unsignedExtBitField(ZeroExtendNode ext, BinaryNode shift, ValueNode value, ConstantNode a) {
        return null;
    }

    public ComplexMatchResult signedBitField(LeftShiftNode shift, ValueNode value) {
        return null;
    }

    public ComplexMatchResult bitFieldMove(BinaryNode root, LeftShiftNode rightShift, ValueNode a) {
        return null;
    }

    public ComplexMatchResult rotationConstant(ValueNode root, ValueNode leftShiftOp, ValueNode rightShiftOp, ValueNode a) {
        return null;
    }

    public ComplexMatchResult rotationExpander(ValueNode root, ValueNode dst, ValueNode shift, ValueNode sub) {
        return null;
    }

    public ComplexMatchResult addSubShift(BinaryNode root, ValueNode src, BinaryNode shift) {
        return null;
    }

    public ComplexMatchResult logicShift(BinaryNode root, ValueNode src, BinaryNode shift) {
        return null;
    }

    public ComplexMatchResult bitwiseNotXor(ValueNode root, ValueNode src) {
        return null;
    }

    public ComplexMatchResult signedMultiplyAddSubLong(BinaryNode binary, MulNode mul, ValueNode n, ValueNode m, ValueNode a) {
        return null;
    }

    public ComplexMatchResult signedMultiplyNegLong(MulNode root, SignExtendNode n, SignExtendNode m, ValueNode a, ValueNode nga) {
        return null;
    }

    public ComplexMatchResult signedMultiplyLong(MulNode mul, ValueNode x, ValueNode y) {
        return null;
    }

    public ComplexMatchResult elideL2IForBinary(BinaryNode binary, NarrowNode narrow) {
        return null;
    }

    public ComplexMatchResult mergeDowncastIntoAddSub(BinaryNode root, ValueNode src, ValueNode a, ConstantNode b) {
        return null;
    }

    public ComplexMatchResult mergeSignExtendIntoAddSub(BinaryNode binary, UnaryNode src, ValueNode n, ValueNode m) {
        return null;
    }

    public ComplexMatchResult elideL2IForUnary(UnaryNode root, NarrowNode n) {
        return null;
    }

    public ComplexMatchResult testBitAndBranch(IfNode root, ValueNode n, ConstantNode m) {
        return null;
    }

    public ComplexMatchResult checkNegativeAndBranch(IfNode root, IntegerLessThanNode n, ValueNode m, ConstantNode zero) {
        return null;
    }

    public ComplexMatchResult mergeNarrowExtend(UnaryNode ext, ValueNode n) {
        return null;
    }
}
