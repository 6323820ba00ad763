/*
 * Recognizes, in a loop's single-result graph, an integer sum of a parameter-derived value and the
 * induction phi multiplied by a constant, and replaces that sum with one node carrying the
 * constant as stride plus the loop direction. tryRewriteToInduction does the matching through
 * findParameterInput and getScale, and getDirection reads the direction from the strided induction
 * variables reachable from the results. expand later turns the node into arithmetic for a given
 * width and height, scalar for height 1 and per-lane constant vectors otherwise, while
 * toInductionVariable maps it onto the context's induction counter.
 */
package com.oracle.graal.enterprise.induction;

import static jdk.vm.ci.meta.JavaConstant.forPrimitiveInt;
import static org.graalvm.compiler.core.common.type.PrimitiveStamp.getBits;
import static org.graalvm.compiler.nodeinfo.NodeCycles.CYCLES_UNKNOWN;
import static org.graalvm.compiler.nodeinfo.NodeSize.SIZE_UNKNOWN;
import static org.graalvm.compiler.nodes.NodeView.DEFAULT;
import static org.graalvm.compiler.nodes.loop.InductionVariable.Direction.Down;
import static org.graalvm.compiler.nodes.loop.InductionVariable.Direction.Up;

import com.oracle.graal.enterprise.vectornodes.GraphValue;
import com.oracle.graal.enterprise.ar.StridedInductionVariable;
import com.oracle.graal.enterprise.au.LoopContext;
import com.oracle.graal.enterprise.au.LoopContext.ExpandableBinaryNode;
import com.oracle.graal.enterprise.au.LoopContext.InductionPhi;
import com.oracle.graal.enterprise.snippets.SnippetGraphs;
import com.oracle.graal.enterprise.vectorintrinsic.InductionVariableNode;
import com.oracle.graal.enterprise.vectorplugins.VectorConstant;
import com.oracle.graal.enterprise.vectorplugins.VectorStamp;

import jdk.vm.ci.meta.JavaConstant;
import jdk.vm.ci.meta.PrimitiveConstant;

import org.graalvm.compiler.core.common.type.ArithmeticOpTable.BinaryOp;
import org.graalvm.compiler.core.common.type.IntegerStamp;
import org.graalvm.compiler.core.common.type.Stamp;
import org.graalvm.compiler.graph.Node;
import org.graalvm.compiler.graph.NodeClass;
import org.graalvm.compiler.graph.NodeFlood;
import org.graalvm.compiler.nodeinfo.NodeInfo;
import org.graalvm.compiler.nodes.ConstantNode;
import org.graalvm.compiler.nodes.ParameterNode;
import org.graalvm.compiler.nodes.ValueNode;
import org.graalvm.compiler.nodes.calc.AddNode;
import org.graalvm.compiler.nodes.calc.BinaryArithmeticNode;
import org.graalvm.compiler.nodes.calc.IntegerConvertNode;
import org.graalvm.compiler.nodes.calc.LeftShiftNode;
import org.graalvm.compiler.nodes.calc.MulNode;
import org.graalvm.compiler.nodes.loop.InductionVariable.Direction;
import org.graalvm.compiler.nodes.spi.CanonicalizerTool;
import org.graalvm.compiler.nodes.util.GraphUtil;

/**
 * Represents {@code stride * x + y}, where {@code x} is a loop induction value scaled by a constant
 * stride and {@code y} is a parameter, and expands it to scalar or vector form.
 */
@NodeInfo(cycles = CYCLES_UNKNOWN, size = SIZE_UNKNOWN)
public class ScaledInductionNode extends ExpandableBinaryNode {

    public static final NodeClass<ScaledInductionNode> TYPE = NodeClass.create(ScaledInductionNode.class);

    /**
     * Constant multiplier of the induction input as found by getScale; its powers become the
     * per-lane vector constants in expand.
     */
    private final long stride;
    /**
     * Up or Down as chosen by getDirection; decides which end of the lane order gets the highest
     * power of the stride.
     */
    private final Direction direction;

    public ScaledInductionNode(ValueNode lhs, ValueNode rhs, long stride, Direction direction) {
        // X is the induction input and Y the parameter-side input; the initial stamp comes from X,
        // while foldStamp derives later stamps from Y.
        super(TYPE, lhs.stamp(DEFAULT), lhs, rhs);
        this.stride = stride;
        this.direction = direction;
    }

    public long getStride() {
        return stride;
    }

    @Override
    public ValueNode expand(int width, int height) {
        // Height 1 yields scalar arithmetic: with width 1 the result is X * stride + Y, otherwise
        // X and Y are added without the stride.
        if (height == 1) {
            ValueNode t;
            if (width == 1) {
                ValueNode t0 = ConstantNode.forIntegerStamp(getX().stamp(DEFAULT), stride, graph());
                t = BinaryArithmeticNode.mul(graph(), getX(), t0, DEFAULT);
                t = BinaryArithmeticNode.add(graph(), t, getY(), DEFAULT);
            } else {
                t = BinaryArithmeticNode.add(graph(), getX(), getY(), DEFAULT);
            }
            return t;
        }
        // powers of the stride parameter for each lane in the vector shard, each constant is one in
        // the array by default.
        int bits = getBits(((VectorStamp) getX().stamp(DEFAULT)).getElementStamp(0));
        JavaConstant[] constants = new JavaConstant[height];
        // s runs through stride^0, stride^1 and so on in long arithmetic, which wraps silently on
        // overflow.
        long s = 1;
        // For Up the powers fill from the last lane backwards, so height 4 and stride 3 give [27,
        // 9, 3, 1]; for Down the order is [1, 3, 9, 27]; either way s ends at 3^4 = 81.
        if (direction == Up) {
            for (int i = height - 1; i >= 0; i--) {
                constants[i] = forPrimitiveInt(bits, s);
                s *= stride;
            }
        } else {
            for (int i = 0; i < height; i++) {
                constants[i] = forPrimitiveInt(bits, s);
                s *= stride;
            }
        }
        ValueNode a0 = (ValueNode) graph().unique(VectorConstant.createNode(constants));
        // Since the last value computed in the previous step is stride to the power of the number
        // of lanes in the vector shard, then s contains that value. So s can be used to compute
        // another vector constant where every lane is stride to the power of lanes in the vector
        // shard.
        PrimitiveConstant strideConstant = JavaConstant.forPrimitiveInt(bits, s);
        ValueNode stridePowers = (ValueNode) graph().unique(VectorConstant.createNode(strideConstant, height));
        // Each lane adds X scaled by stride^height to Y scaled by that lane's own power, e.g. 81 *
        // X + 27 * Y in lane 0 of the Up example.
        ValueNode lhs = BinaryArithmeticNode.mul(graph(), getX(), stridePowers, DEFAULT);
        ValueNode rhs = BinaryArithmeticNode.mul(graph(), getY(), a0, DEFAULT);
        return BinaryArithmeticNode.add(graph(), lhs, rhs, DEFAULT);
    }

    @Override
    public GraphValue toInductionVariable(LoopContext context) {
        // The context must already have an induction counter; the node is interned with its
        // inputs, so an equal existing InductionVariableNode is reused.
        ValueNode ic = context.inductionCounter();
        assert ic != null;
        return (GraphValue) context.graph().addOrUniqueWithInputs(new InductionVariableNode(ic));
    }

    /**
     * No canonicalization is done: the node always returns itself, and canonical only forwards
     * here.
     */
    public Node simplify(CanonicalizerTool ctool, ValueNode x, ValueNode y) {
        return this;
    }

    public Node canonical(CanonicalizerTool tool, ValueNode forX, ValueNode forY) {
        return simplify(tool, forX, forY);
    }

    @Override
    public Stamp foldStamp(Stamp stampX, Stamp stampY) {
        return stampY.unrestricted();
    }

    public static boolean tryRewriteToInduction(LoopContext context) {
        // Only contexts with exactly one result node are rewritten, and that result must be an
        // integer AddNode.
        if (context.getResultNodes().size() != 1) {
            return false;
        }
        InductionPhi shape = SnippetGraphs.getShape(context);
        ValueNode result = SnippetGraphs.getResult(context);
        if (!(result instanceof AddNode)) {
            return false;
        }
        if (!(result.stamp(DEFAULT) instanceof IntegerStamp)) {
            return false;
        }
        AddNode add = (AddNode) result;
        // One operand must reach a low-index ParameterNode through integer conversions only; X
        // wins when both qualify, and the operand keeps its conversions.
        ValueNode nStride = findParameterInput(add.getX()) != null ? add.getX() : (findParameterInput(add.getY()) != null ? add.getY() : null);
        if (nStride == null) {
            return false;
        }
        ValueNode constantSide = nStride == add.getX() ? add.getY() : add.getX();
        // The other operand must be the shape phi times a constant, e.g. phi * 5, or (phi << 3) +
        // phi giving 9.
        Long constant = getScale(constantSide, shape);
        if (constant == null) {
            return false;
        }
        // Without one consistent direction among the strided induction variables the rewrite is
        // dropped.
        Direction direction = getDirection(context);
        if (direction == null) {
            return false;
        }
        // unique may return an equal existing node; the old sum's usages move to it, then the
        // scaling subtree is removed if nothing else uses it.
        ScaledInductionNode newResult = context.getTargetGraph().unique(new ScaledInductionNode(shape, nStride, constant, direction));
        result.replaceAtUsagesAndDelete(newResult);
        GraphUtil.tryKillUnused(constantSide);
        return true;
    }

    /**
     * Returns {@code valueNode} if it is, after stripping integer conversions, a
     * {@link ParameterNode} with an index below {@link SnippetGraphs#MAX_PARAMS} (an input, not an
     * output); otherwise {@code null}.
     */
    private static ValueNode findParameterInput(ValueNode valueNode) {
        ValueNode input = valueNode;
        while (input instanceof IntegerConvertNode) {
            input = ((IntegerConvertNode) input).getValue();
        }
        if (!(input instanceof ParameterNode) || ((ParameterNode) input).index() >= SnippetGraphs.MAX_PARAMS) {
            return null;
        }
        return valueNode;
    }

    private static Long getScale(ValueNode constantSide, InductionPhi shape) {
        // MulNode is tested first because it is also a BinaryArithmeticNode; the phi may sit on
        // either side and the other side must be constant.
        if (constantSide instanceof MulNode) {
            MulNode mul = (MulNode) constantSide;
            if (mul.getX() == shape && mul.getY().isJavaConstant()) {
                long scale = mul.getY().asJavaConstant().asLong();
                return scale;
            } else if (mul.getY() == shape && mul.getX().isJavaConstant()) {
                long scale = mul.getX().asJavaConstant().asLong();
                return scale;
            }
            return null;
        }
        if (constantSide instanceof BinaryArithmeticNode) {
            BinaryArithmeticNode arithmeticNode = (BinaryArithmeticNode) constantSide;
            // Otherwise only shift-and-add patterns qualify: Y must be the phi and X a left shift
            // of that same phi by a constant k.
            if (arithmeticNode.getY() != shape) {
                return null;
            }
            if (arithmeticNode.getX() instanceof LeftShiftNode) {
                LeftShiftNode shiftNode = (LeftShiftNode) arithmeticNode.getX();
                if (shiftNode.getX() == arithmeticNode.getY() && shiftNode.getY().isJavaConstant()) {
                    long offset;
                    if (arithmeticNode.getArithmeticOp() instanceof BinaryOp.Add) {
                        offset = 1;
                    } else if (arithmeticNode.getArithmeticOp() instanceof BinaryOp.Sub) {
                        offset = -1;
                    } else {
                        return null;
                    }
                    // Add gives 2^k + 1 and Sub 2^k - 1, so k = 3 yields 9 or 7; Java uses the
                    // shift count of 1L modulo 64.
                    return (1L << (int) shiftNode.getY().asJavaConstant().asLong()) + offset;
                }
                return null;
            }
            return null;
        }
        return null;
    }

    private static Direction getDirection(LoopContext context) {
        Direction result = null;
        // The flood walks inputs transitively from the result nodes, visiting each node once.
        NodeFlood flood = new NodeFlood(context.graph());
        flood.addAll(context.getResultNodes());
        for (Node node : flood) {
            if (!(node instanceof GraphValue)) {
                flood.addAll(node.inputs());
                continue;
            }
            // A positive element stride means Up and a negative one Down; the first one found sets
            // the result, and any disagreement ends the walk with null.
            if (node instanceof StridedInductionVariable) {
                StridedInductionVariable index = (StridedInductionVariable) node;
                int stride = index.getElementStride();
                assert stride != 0;
                Direction newResult = stride > 0 ? Up : Down;
                if (result == null) {
                    result = newResult;
                } else if (result != newResult) {
                    result = null;
                    break;
                }
            }
            flood.addAll(node.inputs());
        }
        // Null is also returned when no strided induction variable is reachable.
        return result;
    }
}
