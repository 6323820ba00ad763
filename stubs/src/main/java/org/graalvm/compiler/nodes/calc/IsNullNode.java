/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.nodes.calc;

import org.graalvm.compiler.core.common.type.AbstractPointerStamp;
import org.graalvm.compiler.core.common.type.Stamp;
import org.graalvm.compiler.graph.Node;
import org.graalvm.compiler.graph.NodeClass;
import org.graalvm.compiler.nodeinfo.NodeCycles;
import org.graalvm.compiler.nodeinfo.NodeInfo;
import org.graalvm.compiler.nodeinfo.NodeSize;
import org.graalvm.compiler.nodes.LogicConstantNode;
import org.graalvm.compiler.nodes.LogicNode;
import org.graalvm.compiler.nodes.NodeView;
import org.graalvm.compiler.nodes.UnaryOpLogicNode;
import org.graalvm.compiler.nodes.ValueNode;
import org.graalvm.compiler.nodes.spi.CanonicalizerTool;

import jdk.vm.ci.meta.JavaConstant;
import jdk.vm.ci.meta.TriState;

/** Whether a pointer is null (the null constant of its kind). */
@NodeInfo(cycles = NodeCycles.CYCLES_1, size = NodeSize.SIZE_1)
public final class IsNullNode extends UnaryOpLogicNode {
    public static final NodeClass<IsNullNode> TYPE = NodeClass.create(IsNullNode.class);

    private final JavaConstant nullConstant;

    public IsNullNode(ValueNode object, JavaConstant nullConstant) {
        super(TYPE, object);
        this.nullConstant = nullConstant;
    }

    public IsNullNode(ValueNode object) {
        this(object, JavaConstant.NULL_POINTER);
    }

    public static LogicNode create(ValueNode forValue, JavaConstant nullConstant) {
        TriState fold = tryFold(forValue.stamp(NodeView.DEFAULT), nullConstant);
        if (fold.isKnown()) {
            return LogicConstantNode.forBoolean(fold.toBoolean());
        }
        return new IsNullNode(forValue, nullConstant);
    }

    private static TriState tryFold(Stamp stamp, JavaConstant nullConstant) {
        if (stamp instanceof AbstractPointerStamp) {
            AbstractPointerStamp p = (AbstractPointerStamp) stamp;
            if (p.alwaysNull()) {
                return TriState.TRUE;
            }
            if (p.nonNull()) {
                return TriState.FALSE;
            }
        }
        return TriState.UNKNOWN;
    }

    @Override
    public TriState tryFold(Stamp valueStamp) {
        return tryFold(valueStamp, nullConstant);
    }

    /**
     * This stub returns null, while Graal returns the value's pointer stamp marked non-null when
     * negated and always-null otherwise.
     */
    @Override
    public Stamp getSucceedingStampForValue(boolean negated) {
        return null;
    }

    @Override
    public Node canonical(CanonicalizerTool tool, ValueNode forValue) {
        if (forValue.isConstant() && forValue.asJavaConstant() != null) {
            return LogicConstantNode.forBoolean(forValue.asJavaConstant().equals(nullConstant));
        }
        TriState fold = tryFold(forValue.stamp(NodeView.DEFAULT));
        return fold.isKnown() ? LogicConstantNode.forBoolean(fold.toBoolean()) : this;
    }
}
