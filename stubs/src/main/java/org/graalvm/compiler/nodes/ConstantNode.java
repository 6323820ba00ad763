/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.nodes;

import org.graalvm.compiler.core.common.type.IntegerStamp;
import org.graalvm.compiler.core.common.type.Stamp;
import org.graalvm.compiler.core.common.type.StampFactory;
import org.graalvm.compiler.graph.NodeClass;
import org.graalvm.compiler.nodeinfo.NodeCycles;
import org.graalvm.compiler.nodeinfo.NodeInfo;
import org.graalvm.compiler.nodeinfo.NodeSize;
import org.graalvm.compiler.nodes.calc.FloatingNode;
import org.graalvm.compiler.nodes.spi.LIRLowerable;
import org.graalvm.compiler.nodes.spi.NodeLIRBuilderTool;

import jdk.vm.ci.code.CodeUtil;
import jdk.vm.ci.meta.Constant;
import jdk.vm.ci.meta.JavaConstant;
import jdk.vm.ci.meta.JavaKind;
import jdk.vm.ci.meta.MetaAccessProvider;

/** A constant value. */
@NodeInfo(shortName = "Const", cycles = NodeCycles.CYCLES_0, size = NodeSize.SIZE_1)
public final class ConstantNode extends FloatingNode implements LIRLowerable {
    public static final NodeClass<ConstantNode> TYPE = NodeClass.create(ConstantNode.class);

    protected final Constant value;

    public ConstantNode(Constant value, Stamp stamp) {
        super(TYPE, stamp);
        this.value = value;
    }

    public Constant getValue() {
        return value;
    }

    @Override
    public void generate(NodeLIRBuilderTool gen) {
        // This stub always emits the constant; Graal instead records a plain constant value and
        // emits nothing when the node is only used by frame states.
        gen.setResult(this, gen.getLIRGeneratorTool().emitConstant(gen.getLIRGeneratorTool().getLIRKind(stamp), value));
    }

    private static ConstantNode unique(StructuredGraph graph, ConstantNode node) {
        // A null graph gives back the node unattached here; Graal's version calls graph.unique
        // directly, so it throws on a null graph.
        return graph == null ? node : graph.unique(node);
    }

    public static ConstantNode forConstant(JavaConstant constant, MetaAccessProvider metaAccess, StructuredGraph graph) {
        return unique(graph, forConstant(constant, metaAccess));
    }

    public static ConstantNode forConstant(JavaConstant constant, MetaAccessProvider metaAccess) {
        if (constant.getJavaKind().getStackKind() == JavaKind.Int && constant.getJavaKind() != JavaKind.Int) {
            return forInt(constant.asInt());
        }
        return new ConstantNode(constant, StampFactory.forConstant(constant, metaAccess));
    }

    public static ConstantNode forConstant(Stamp stamp, Constant constant, MetaAccessProvider metaAccess, StructuredGraph graph) {
        return unique(graph, forConstant(stamp, constant, metaAccess));
    }

    public static ConstantNode forConstant(Stamp stamp, Constant constant, MetaAccessProvider metaAccess) {
        return new ConstantNode(constant, stamp.constant(constant, metaAccess));
    }

    public static ConstantNode forInt(int i, StructuredGraph graph) {
        return unique(graph, forInt(i));
    }

    public static ConstantNode forInt(int i) {
        return new ConstantNode(JavaConstant.forInt(i), IntegerStamp.createConstant(32, i));
    }

    public static ConstantNode forLong(long i, StructuredGraph graph) {
        return unique(graph, forLong(i));
    }

    public static ConstantNode forLong(long i) {
        return new ConstantNode(JavaConstant.forLong(i), IntegerStamp.createConstant(64, i));
    }

    public static ConstantNode forBoolean(boolean b, StructuredGraph graph) {
        return unique(graph, forBoolean(b));
    }

    public static ConstantNode forBoolean(boolean b) {
        return forInt(b ? 1 : 0);
    }

    public static ConstantNode forByte(byte b, StructuredGraph graph) {
        return forInt(b, graph);
    }

    public static ConstantNode forChar(char c, StructuredGraph graph) {
        return forInt(c, graph);
    }

    public static ConstantNode forFloat(float f, StructuredGraph graph) {
        return unique(graph, forFloat(f));
    }

    public static ConstantNode forFloat(float f) {
        JavaConstant c = JavaConstant.forFloat(f);
        return new ConstantNode(c, StampFactory.forConstant(c));
    }

    public static ConstantNode forDouble(double d, StructuredGraph graph) {
        return unique(graph, forDouble(d));
    }

    public static ConstantNode forDouble(double d) {
        JavaConstant c = JavaConstant.forDouble(d);
        return new ConstantNode(c, StampFactory.forConstant(c));
    }

    public static ConstantNode forIntegerBits(int bits, long value, StructuredGraph graph) {
        return unique(graph, forIntegerBits(bits, value));
    }

    public static ConstantNode forIntegerBits(int bits, long value) {
        long v = CodeUtil.signExtend(value, bits);
        return new ConstantNode(JavaConstant.forPrimitiveInt(bits, v), IntegerStamp.createConstant(bits, v));
    }

    public static ConstantNode forIntegerStamp(Stamp stamp, long value, StructuredGraph graph) {
        return unique(graph, forIntegerStamp(stamp, value));
    }

    public static ConstantNode forIntegerStamp(Stamp stamp, long value) {
        return forIntegerBits(((IntegerStamp) stamp).getBits(), value);
    }

    public static ConstantNode defaultForKind(JavaKind kind, StructuredGraph graph) {
        return unique(graph, defaultForKind(kind));
    }

    public static ConstantNode defaultForKind(JavaKind kind) {
        switch (kind) {
            case Float:
                return forFloat(0);
            case Double:
                return forDouble(0);
            case Long:
                return forLong(0);
            case Object:
                return new ConstantNode(JavaConstant.NULL_POINTER, StampFactory.alwaysNull());
            default:
                return forInt(0);
        }
    }

    @Override
    public String toString(org.graalvm.compiler.nodeinfo.Verbosity verbosity) {
        if (verbosity == org.graalvm.compiler.nodeinfo.Verbosity.Name) {
            return super.toString(verbosity) + "(" + value.toValueString() + ")";
        }
        return super.toString(verbosity) + "(" + value.toValueString() + ")";
    }
}
