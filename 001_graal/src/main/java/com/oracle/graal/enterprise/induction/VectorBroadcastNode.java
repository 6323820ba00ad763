/*
 * Compares every lane of a vector input against one constant and produces a per-lane condition,
 * which is why the node may be used as a Condition. canonical folds it into a scalar null check
 * when the input is a VectorFillNode. isNullCheck and getInnerIsNull build scalar IsNull nodes
 * from the same constant. adjustStamp resizes the lanes to the element size of typeStamp and sets
 * kind to match. withInputs and uniqueWithInputs copy the constant, the kind and typeStamp into an
 * interned node.
 */
package com.oracle.graal.enterprise.induction;

import com.oracle.graal.enterprise.vectorcompare.VectorCompareNode;
import com.oracle.graal.enterprise.vectorcore.VectorCostModel;
import com.oracle.graal.enterprise.vectorintrinsic.VectorFillNode;
import com.oracle.graal.enterprise.vectorintrinsic.VectorNullCheckNode;
import com.oracle.graal.enterprise.vectorlir.ArithmeticLowerable;
import com.oracle.graal.enterprise.vectornodes.GraphValue;
import com.oracle.graal.enterprise.vectornodes.Transformable;
import com.oracle.graal.enterprise.vectornodes.VectorFloatingNode;
import com.oracle.graal.enterprise.vectornodes.VectorLowerable;
import com.oracle.graal.enterprise.vectornodes.VectorSimplifiable;
import com.oracle.graal.enterprise.vectorplugins.VectorConstant;
import com.oracle.graal.enterprise.vectorplugins.VectorStamp;
import com.oracle.graal.vector.nodes.lowered.iterator.IteratorLowering;
import com.oracle.graal.vector.nodes.lowered.iterator.LoweredValue;
import com.oracle.graal.vector.nodes.type.VectorValueStamp;

import java.util.Collections;
import java.util.List;

import jdk.vm.ci.code.TargetDescription;
import jdk.vm.ci.meta.Constant;
import jdk.vm.ci.meta.JavaConstant;
import jdk.vm.ci.meta.JavaKind;
import jdk.vm.ci.meta.Value;

import org.graalvm.compiler.core.common.LIRKind;
import org.graalvm.compiler.core.common.calc.CanonicalCondition;
import org.graalvm.compiler.core.common.type.IntegerStamp;
import org.graalvm.compiler.core.common.type.Stamp;
import org.graalvm.compiler.debug.GraalError;
import org.graalvm.compiler.graph.Node;
import org.graalvm.compiler.graph.NodeClass;
import org.graalvm.compiler.lir.gen.LIRGeneratorTool;
import org.graalvm.compiler.nodeinfo.InputType;
import org.graalvm.compiler.nodeinfo.NodeCycles;
import org.graalvm.compiler.nodeinfo.NodeInfo;
import org.graalvm.compiler.nodeinfo.NodeSize;
import org.graalvm.compiler.nodes.AbstractMergeNode;
import org.graalvm.compiler.nodes.LogicNode;
import org.graalvm.compiler.nodes.NodeView;
import org.graalvm.compiler.nodes.ValueNode;
import org.graalvm.compiler.nodes.calc.IsNullNode;
import org.graalvm.compiler.nodes.extended.AnchoringNode;
import org.graalvm.compiler.nodes.spi.Canonicalizable;
import org.graalvm.compiler.nodes.spi.CanonicalizerTool;
import org.graalvm.compiler.nodes.spi.NodeLIRBuilderTool;

@NodeInfo(allowedUsageTypes = InputType.Condition,
          cycles = NodeCycles.CYCLES_UNKNOWN,
          cyclesRationale = "We cannot argue about vector nodes statically.",
          size = NodeSize.SIZE_UNKNOWN,
          sizeRationale = "We cannot argue about vector nodes statically.")
public class VectorBroadcastNode extends VectorFloatingNode
        implements ArithmeticLowerable, VectorLowerable, VectorSimplifiable, VectorValueNode, Canonicalizable {

    public static final NodeClass<VectorBroadcastNode> TYPE = NodeClass.create(VectorBroadcastNode.class);

    /**
     * The vector compared lane by lane; when it is a VectorFillNode, canonical can fold this node.
     */
    @Node.Input
    ValueNode input;
    /**
     * The value each lane is compared with, and also the constant handed to every IsNullNode built
     * here.
     */
    final private JavaConstant constant;
    /**
     * Not final because adjustStamp may switch it between Int and Long once the element size is
     * known.
     */
    private JavaKind kind;
    /**
     * The stamp whose element size, taken from the cost model, fixes the lane width in
     * adjustStamp.
     */
    final private Stamp typeStamp;

    public VectorBroadcastNode(ValueNode input, JavaConstant constant, JavaKind kind, Stamp typeStamp) {
        super(TYPE, stampFor(input, kind));
        this.input = input;
        this.constant = constant;
        this.kind = kind;
        this.typeStamp = typeStamp;
    }

    @Override
    public List<? extends ValueNode> getInputs() {
        return Collections.singletonList(input);
    }

    @Override
    public GraphValue updateInputs(Transformable.Visitor visitor) {
        // The visitor may return the same input or a replacement.
        GraphValue oldInput = visitor.visit((GraphValue) input);
        if (oldInput != input) {
            // Moves this node's usage from the old input to the new one. It has to run before the
            // field is overwritten, because it needs the old input.
            updateUsages(input, oldInput.asNode());
            input = oldInput.asNode();
        }
        return this;
    }

    @Override
    public void emitArithmetic(NodeLIRBuilderTool builder, com.oracle.graal.enterprise.vectorlir.ArithmeticLIRTool gen) {
        LIRGeneratorTool tool = builder.getLIRGeneratorTool();
        LIRKind lirKind = tool.getLIRKind(input.stamp(NodeView.DEFAULT));
        // The constant is repeated once per lane, so a vector stamp of length 4 gives a four-lane
        // constant.
        final VectorConstant cons = VectorConstant.broadcast((Constant) constant, ((VectorStamp) stamp).getLength());
        final Value val = tool.emitConstant(lirKind, cons);
        // The result is a lane-wise equality of the input operand against the broadcast constant.
        builder.setResult(this, gen.emitVectorEquals(builder.operand(input), val));
    }

    @Override
    public VectorValueNode withInputs(ValueNode... inputs) {
        assert inputs.length == 1;
        // unique interns the node, so equal broadcasts built from the same input share one node.
        // The kind passed on is the current one, including any change made by adjustStamp.
        return (VectorValueNode) graph().unique(new VectorBroadcastNode(inputs[0], constant, kind, typeStamp));
    }

    @Override
    public LoweredValue lowerAt(AnchoringNode position, TargetDescription target) {
        return IteratorLowering.lowerNodeAt(this, position, target);
    }

    @Override
    public LoweredValue lowerAtMerge(AbstractMergeNode merge, AnchoringNode position, TargetDescription target) {
        return IteratorLowering.lowerNodeAtMerge(this, merge, position, target);
    }

    @Override
    public ValueNode uniqueWithInputs(ValueNode... inputs) {
        assert inputs.length == 1;
        // Builds the same node as withInputs, but returns it as a ValueNode.
        return (ValueNode) graph().unique(new VectorBroadcastNode(inputs[0], constant, kind, typeStamp));
    }

    @Override
    public LogicNode isNullCheck() {
        return createIsNull(input);
    }

    private LogicNode createIsNull(ValueNode input) {
        // The IsNull node is interned in the graph, so repeated checks on the same value share one
        // node.
        LogicNode result = IsNullNode.create(input, constant);
        return graph().unique(result);
    }

    @Override
    public LogicNode getInnerIsNull() {
        // Only a fill input has a scalar to test. For any other input, null is returned and no
        // node is created.
        if (input instanceof VectorFillNode) {
            return createIsNull(((VectorFillNode) input).getValue());
        }
        return null;
    }

    @Override
    public int evaluateEquality(VectorCostModel model, int vectorLength) {
        // Costed as an EQ vector comparison at the given vector length.
        return VectorCompareNode.comparisonCost(stamp, CanonicalCondition.EQ, model, vectorLength);
    }

    @Override
    public Node canonical(CanonicalizerTool tool) {
        if (input instanceof VectorFillNode) {
            // Every lane of a fill holds the same value, so one scalar IsNull on that value
            // decides all lanes.
            LogicNode isNull = IsNullNode.create(((VectorFillNode) input).getValue(), constant);
            return new VectorNullCheckNode(isNull);
        }
        return this;
    }

    @Override
    public void adjustStamp(VectorCostModel model) {
        // The input represents a pointer value, so its bits follow the size of the pointer.
        final int bits = model.getElementSize(typeStamp) * Byte.SIZE;

        // Make sure we use the correct integer stamp for the kind of pointer based on its size.
        if (getElementStamp().getBits() != bits) {
            // Replacing the stamp assumes this node already carries a vector stamp.
            assert stamp(NodeView.DEFAULT) instanceof VectorValueStamp;
            // The lane range of -1 to 0 means each lane is either all ones or all zeros.
            setStamp(new VectorValueStamp(IntegerStamp.create(bits, -1, 0)));
        }

        // An element size of 4 bytes gives 32 bits and Int, 8 bytes gives 64 bits and Long. The
        // kind is set even when the stamp was already the right width.
        switch (bits) {
            case Integer.SIZE:
                kind = JavaKind.Int;
                break;
            case Long.SIZE:
                kind = JavaKind.Long;
                break;
            default:
                // Any other width, for example 16 bits from a 2-byte element, stops compilation
                // with this error.
                GraalError.shouldNotReachHere("expected pointer size of 32 or 64 bits, got: " + bits);
        }
    }
}
