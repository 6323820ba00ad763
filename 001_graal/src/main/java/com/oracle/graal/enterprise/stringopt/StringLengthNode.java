/*
 * Computes the length of a value's string form. lengthOf folds it to an int constant when the
 * input is a constant int or string. In every other case it creates a fixed node that carries the
 * input and its kind, to be dealt with when the node is lowered.
 */
package com.oracle.graal.enterprise.stringopt;

import jdk.vm.ci.meta.JavaConstant;
import jdk.vm.ci.meta.JavaKind;

import org.graalvm.compiler.core.common.type.StampFactory;
import org.graalvm.compiler.graph.Node;
import org.graalvm.compiler.graph.NodeClass;
import org.graalvm.compiler.nodeinfo.NodeCycles;
import org.graalvm.compiler.nodeinfo.NodeInfo;
import org.graalvm.compiler.nodeinfo.NodeSize;
import org.graalvm.compiler.nodes.ConstantNode;
import org.graalvm.compiler.nodes.FixedWithNextNode;
import org.graalvm.compiler.nodes.ValueNode;
import org.graalvm.compiler.nodes.spi.Lowerable;

@NodeInfo(cycles = NodeCycles.CYCLES_4, size = NodeSize.SIZE_2, cyclesRationale = "NullCheck & ArrayLength")
public class StringLengthNode extends FixedWithNextNode implements Lowerable {

    public static final NodeClass<StringLengthNode> TYPE = NodeClass.create(StringLengthNode.class);

    /**
     * Only input is a graph edge, so the graph tracks it as a usage; kind is a plain field fixed
     * at creation.
     */
    @Node.Input private ValueNode input;
    private StringExpansion.ExpansionKind kind;

    protected StringLengthNode(ValueNode input, StringExpansion.ExpansionKind kind) {
        super(TYPE, StampFactory.forKind(JavaKind.Int));
        this.input = input;
        this.kind = kind;
    }

    /**
     * Gets the length of the string form of {@code input}.
     *
     * @param input the node whose length is requested
     * @return a constant if the length is known, otherwise a new {@linkplain StringLengthNode} for
     *         {@code input}
     */
    public static ValueNode lengthOf(ValueNode input, StringExpansion.ExpansionKind kind, StringConstantReader strings) {
        // For an Int constant the decimal text is measured, so -123 gives 4. For the string kinds,
        // null counts as 4, the length of the "null" text that StringBuilder appends; otherwise
        // the reader supplies the char count. Char constants and all non-constant inputs fall
        // through to a new node.
        if (input.isJavaConstant()) {
            JavaConstant constant = input.asJavaConstant();
            switch (kind) {
                case Int: {
                    String converted = String.valueOf(constant.asInt());
                    return ConstantNode.forInt(converted.length());
                }
                case String:
                case StringNullCheck: {
                    return ConstantNode.forInt(constant.isNull() ? 4 : strings.getLength(constant));
                }
                default:
                    break;
            }
        }
        // The new node is returned without being placed in a graph; adding and linking it is up to
        // the caller.
        return new StringLengthNode(input, kind);
    }

    public ValueNode getInput() {
        return input;
    }

    public StringExpansion.ExpansionKind getKind() {
        return kind;
    }
}
