/*
 * Represents taking a run of consecutive lanes from a vector value as a unary node whose stamp is
 * the matching slice of the input's element stamps, or one element stamp for a single lane.
 * Canonicalization looks through the producer: a full-width slice becomes its input, and slices of
 * suitable shuffles, concats, constants and broadcasts are redirected or folded. Lowering, driven
 * by a caller-supplied map from old to new phis, rebuilds a single lane-0 extraction as scalar
 * code by walking back through phis, adds, multiplies and nested slices. At LIR generation an
 * inlinable constant lane becomes an inline constant, and anything else becomes a slice
 * instruction.
 */
package com.oracle.graal.enterprise.vectorplugins;

import com.oracle.graal.enterprise.vectorlir.ArithmeticLIRTool;
import com.oracle.graal.enterprise.vectorlir.ArithmeticLowerable;

import java.util.Arrays;

import jdk.vm.ci.meta.Constant;
import jdk.vm.ci.meta.MetaAccessProvider;

import org.graalvm.collections.EconomicMap;
import org.graalvm.compiler.core.common.LIRKind;
import org.graalvm.compiler.core.common.type.Stamp;
import org.graalvm.compiler.graph.Node;
import org.graalvm.compiler.graph.NodeClass;
import org.graalvm.compiler.lir.ConstantValue;
import org.graalvm.compiler.lir.gen.LIRGeneratorTool;
import org.graalvm.compiler.nodeinfo.NodeCycles;
import org.graalvm.compiler.nodeinfo.NodeInfo;
import org.graalvm.compiler.nodeinfo.NodeSize;
import org.graalvm.compiler.nodes.AbstractMergeNode;
import org.graalvm.compiler.nodes.ConstantNode;
import org.graalvm.compiler.nodes.NodeView;
import org.graalvm.compiler.nodes.StructuredGraph;
import org.graalvm.compiler.nodes.ValueNode;
import org.graalvm.compiler.nodes.ValuePhiNode;
import org.graalvm.compiler.nodes.calc.AddNode;
import org.graalvm.compiler.nodes.calc.BinaryArithmeticNode;
import org.graalvm.compiler.nodes.calc.MulNode;
import org.graalvm.compiler.nodes.calc.UnaryNode;
import org.graalvm.compiler.nodes.spi.CanonicalizerTool;
import org.graalvm.compiler.nodes.spi.NodeLIRBuilderTool;

/**
 * Extracts {@code lanes} consecutive lanes, starting at {@code offset}, from a vector value.
 */
@NodeInfo(cycles = NodeCycles.CYCLES_1, size = NodeSize.SIZE_1)
public final class IntrinsicNode extends UnaryNode implements ArithmeticLowerable {

    public static final NodeClass<IntrinsicNode> TYPE = NodeClass.create(IntrinsicNode.class);

    /**
     * Index of the first lane taken from the input, counted from 0.
     */
    protected int offset;

    /**
     * Number of consecutive lanes taken; 1 makes the node's stamp a scalar element stamp rather
     * than a VectorStamp.
     */
    protected int lanes;

    /**
     * Slices from lane 0; for example, lanes 2 of a 4-lane vector takes lanes 0 and 1.
     */
    public IntrinsicNode(ValueNode vector, int lanes) {
        this(vector, 0, lanes);
    }

    public IntrinsicNode(ValueNode vector, int offset, int lanes) {
        // The input must already carry a VectorStamp, or this cast throws.
        super(TYPE, subStamp((VectorStamp)vector.stamp(NodeView.DEFAULT), offset, lanes), vector);
        this.offset = offset;
        this.lanes = lanes;
    }

    public int getOffset() {
        return offset;
    }

    public int getLanes() {
        return lanes;
    }

    /**
     * Copies element stamps offset to offset + lanes - 1. For example, offset 1 and lanes 3 on a
     * 4-lane stamp gives a new 3-lane VectorStamp of elements 1, 2 and 3, while lanes 1 returns
     * the element stamp itself.
     */
    private static Stamp subStamp(VectorStamp stamp, int offset, int lanes) {
        assert lanes <= stamp.getLength();
        if (lanes == 1) {
            return stamp.getElementStamp(offset);
        } else {
            Stamp[] slice = new Stamp[lanes];
            for (int i = 0; i < lanes; ++i) {
                slice[i] = stamp.getElementStamp(offset + i);
            }
            return VectorStamp.create(slice);
        }
    }

    @Override
    public boolean inferStamp() {
        // Rebuilds the slice stamp from the input's current stamp, so a narrowed input stamp
        // narrows this node too.
        return updateStamp(subStamp((VectorStamp)getValue().stamp(NodeView.DEFAULT), offset, lanes));
    }

    @Override
    public Node canonical(CanonicalizerTool tool, ValueNode forValue) {
        return simplify(tool, forValue);
    }

    public Node simplify(CanonicalizerTool tool, ValueNode vector) {
        VectorStamp vectorStamp = (VectorStamp) vector.stamp(NodeView.from(tool));

        // A slice from lane 0 that spans the whole length is the input itself.
        if (offset == 0 && vectorStamp.getLength() == lanes) {
            // noop
            return vector;
        }

        if (vector instanceof ShuffleNode) {
            ShuffleNode shuffle = (ShuffleNode) vector;
            // Only a non-negative first index is followed. For example, indices {3, 4, 5, -1} with
            // offset 0 and lanes 3 gives beginning 3, and 4 and 5 follow on, so the node becomes a
            // slice at offset 3 with 3 lanes of the shuffle's own input.
            int beginning = shuffle.indices[offset];
            if (beginning > -1) {
                boolean identity = true;
                // check that the following shuffle indices continue consecutively
                for (int i = 1; i < lanes; ++i) {
                    if (shuffle.indices[offset + i] != (beginning + i)) {
                        identity = false;
                        break;
                    }
                }
                if (identity) {
                    // aligned shuffles are no-ops
                    return new IntrinsicNode(shuffle.getValue(), beginning, lanes);
                }
            }
        } else if (vector instanceof ConcatNode2) {
            ConcatNode2 concat = (ConcatNode2) vector;
            // With a left input of 4 lanes: offset 1 with lanes 2 stays on the left at offset 1,
            // and offset 5 with lanes 2 moves to the right at offset 1. Offset 3 with lanes 2
            // straddles both sides, matches neither branch and keeps the node.
            int xLanes = ((VectorStamp) concat.getX().stamp(NodeView.from(tool))).getLength();
            if (offset < xLanes && offset + lanes <= xLanes) {
                // it's entirely within the left child
                return new IntrinsicNode(concat.getX(), offset, lanes);
            } else if (offset >= xLanes) {
                return new IntrinsicNode(concat.getY(), offset - xLanes, lanes);
            }
        } else if (vector instanceof ConstantNode) {
            ConstantNode cn = (ConstantNode) vector;
            VectorStamp vectorStampConst = (VectorStamp) cn.stamp(NodeView.from(tool));
            Constant[] consts = ((VectorConstant) cn.asConstant()).getElements();
            // One lane folds to a scalar constant with that element's stamp. A multi-lane slice is
            // folded only when offset > 0; for example, elements {a, b, c, d} with offset 1 and
            // lanes 2 give {b, c}.
            if (lanes == 1) {
                return new ConstantNode(consts[offset], ((VectorStamp) cn.stamp(NodeView.from(tool))).getElementStamp(offset));
            } else if (offset > 0) {
                final Constant[] slice = new Constant[lanes];
                final Stamp[] stampSlice = new Stamp[lanes];
                for (int i = 0; i < lanes; ++i) {
                    slice[i] = consts[i + offset];
                    stampSlice[i] = vectorStampConst.getElementStamp(i + offset);
                }
                return new ConstantNode(new VectorConstant(slice), new VectorStamp(stampSlice));
            }
        }
        // Look through here
        if (lanes == 1 && vector instanceof VectorBroadcastNode) {
            return ((VectorBroadcastNode) vector).getValue();
        }
        // otherwise, keep current node and simply lower
        return this;
    }

    /**
     * Returns the node that stands in for this one; an unused node is returned unchanged. Only the
     * single lane-0 case is redirected at its usages here. The constant case returns a new slice
     * constant without redirecting usages.
     */
    public ValueNode lower(EconomicMap<ValuePhiNode, ValuePhiNode> phis, MetaAccessProvider metaAccess) {
        if (hasNoUsages()) {
            return this;
        }
        if (this.offset == 0 && lanes == 1) {
            // recurse down to scalars
            ValueNode v = getValue();
            ValueNode lowered = lowerValue(v, v.graph(), phis, metaAccess);
            // lowerValue can end in graph.addOrUnique of an equal slice, which may be this node,
            // so replacing it with itself is skipped.
            if (lowered != this) {
                this.replaceAtUsages(lowered);
                return lowered;
            }
        } else if (getValue().isConstant() && getValue().asConstant() instanceof VectorConstant) {
            // constant vector: fold the slice into a constant
            return constantSlice((VectorConstant) getValue().asConstant(), metaAccess, graph());
        }
        return this;
    }

    /**
     * Gives the scalar form of the value, recursing through phis, adds, multiplies and lane-0
     * slices. The fallback and constant slices use this node's offset and lanes.
     */
    private ValueNode lowerValue(ValueNode value, StructuredGraph graph, EconomicMap<ValuePhiNode, ValuePhiNode> phis, MetaAccessProvider metaAccess) {
        if (value instanceof ValuePhiNode) {
            return lowerPhi((ValuePhiNode)value, graph, phis, metaAccess);
        } else if (value instanceof AddNode) {
            return lowerAdd((AddNode)value, graph, phis, metaAccess);
        } else if (value instanceof MulNode) {
            return lowerMul((MulNode)value, graph, phis, metaAccess);
        } else if (value instanceof IntrinsicNode && ((IntrinsicNode) value).offset == 0) {
            // Lane 0 of a slice from lane 0 is lane 0 of its input; a slice at another offset is
            // extracted from directly below. If the inner value is still a vector after lowering,
            // its lane 0 is taken. graph.unique reuses an equal existing node.
            final ValueNode lowered = lowerValue(((IntrinsicNode)value).value, graph, phis, metaAccess);
            if (lowered.stamp(NodeView.DEFAULT) instanceof VectorStamp) {
                return (ValueNode)graph.unique(new IntrinsicNode(lowered, 0, 1));
            }
            return lowered;
        } else if (value instanceof VectorBroadcastNode) {
            // Each lane of a broadcast is its input, so no extraction is needed.
            return ((VectorBroadcastNode)value).getValue();
        } else if (value.isConstant() && value.asConstant() instanceof VectorConstant) {
            return constantSlice((VectorConstant)value.asConstant(), metaAccess, graph);
        }
        // no other case matched: extract from the value directly
        return (ValueNode)graph.addOrUnique(new IntrinsicNode(value, offset, lanes));
    }

    /**
     * The phis map memoizes replacements across the whole walk. Each new phi is entered before its
     * inputs are lowered, so a loop back-edge that reaches the same phi gets the unfinished new
     * phi instead of recursing without end.
     */
    private ValueNode lowerPhi(ValuePhiNode phi, StructuredGraph graph, EconomicMap<ValuePhiNode, ValuePhiNode> phis, MetaAccessProvider metaAccess) {
        ValuePhiNode result;
        if (phis.containsKey(phi)) {
            result = phis.get(phi);
        } else {
            // The new phi takes this slice's stamp, not the old phi's vector stamp.
            final Stamp stamp = stamp(NodeView.DEFAULT);
            final AbstractMergeNode merge = phi.merge();
            result = graph.addWithoutUnique(new ValuePhiNode(stamp, merge));
            // Users of this node are redirected to the new phi before its inputs are filled in, but
            // only when the phi is this node's input; deeper phis are only inputs of the result.
            if (phi == getValue()) {
                replaceAtUsages(result);
            }
            phis.put(phi, result);
            // Inputs are added in the order of the old phi's values, so each one stays paired with
            // the same merge predecessor.
            for (ValueNode inst : phi.values()) {
                // recurse to lowerValue...
                result.addInput(lowerValue(inst, graph, phis, metaAccess));
            }
        }
        return result;
    }

    private ValueNode lowerAdd(AddNode addNode, StructuredGraph graph, EconomicMap<ValuePhiNode, ValuePhiNode> phis, MetaAccessProvider metaAccess) {
        ValueNode left = lowerValue(addNode.getX(), graph, phis, metaAccess);
        ValueNode right = lowerValue(addNode.getY(), graph, phis, metaAccess);
        return graph.addOrUniqueWithInputs(BinaryArithmeticNode.add(left, right));
    }

    private ValueNode lowerMul(MulNode mulNode, StructuredGraph graph, EconomicMap<ValuePhiNode, ValuePhiNode> phis, MetaAccessProvider metaAccess) {
        ValueNode left = lowerValue(mulNode.getX(), graph, phis, metaAccess);
        ValueNode right = lowerValue(mulNode.getY(), graph, phis, metaAccess);
        return graph.addOrUniqueWithInputs(BinaryArithmeticNode.mul(left, right));
    }

    @Override
    public void emitArithmetic(NodeLIRBuilderTool gen, ArithmeticLIRTool lirTool) {
        // For a single lane whose input stamp is a known VectorConstant, the element at offset can
        // be emitted directly. This is done only when the generator can inline it, and then the
        // result is a ConstantValue of the register kind with no slice instruction.
        if (this.lanes == 1 && getValue().stamp(NodeView.DEFAULT).asConstant() instanceof VectorConstant) {
            Constant mc = ((VectorConstant) getValue().stamp(NodeView.DEFAULT).asConstant()).getElements()[this.offset];
            LIRGeneratorTool generator = gen.getLIRGeneratorTool();
            if (generator.canInlineConstant(mc) ) {
                LIRKind kind = generator.getLIRKind(stamp(NodeView.DEFAULT));
                gen.setResult(this, new ConstantValue(generator.toRegisterKind(kind), mc));
                return;
            }
        }
        // Otherwise a slice instruction takes lanes offset to offset + lanes - 1 from the input's
        // operand.
        gen.setResult(this, lirTool.emitSlice(offset, lanes, gen.operand(getValue())));
    }

    /**
     * For example, elements {a, b, c, d} with offset 2 and lanes 2 copy {c, d}, while lanes 1
     * takes element c alone. Either way the resulting ConstantNode uses this node's stamp.
     */
    public ConstantNode constantSlice(VectorConstant constant, MetaAccessProvider metaAccess,
                    StructuredGraph graph) {
        Constant slice;
        if (this.lanes == 1) {
            slice = constant.getElements()[offset];
        } else {
            final Constant[] constArray = Arrays.copyOfRange(constant.getElements(), offset, offset + lanes);
            slice = new VectorConstant(constArray);
        }
        return ConstantNode.forConstant(this.stamp, slice, metaAccess, graph);
    }

}
