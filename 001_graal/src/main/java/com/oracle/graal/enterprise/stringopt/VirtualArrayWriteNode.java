/*
 * Writes the characters of a string, int or char value into an array at an offset. When escape
 * analysis sees that array as a VirtualArrayNode, the write happens during virtualization: the
 * node sets the array's entries to constants and replaces itself with the offset just past the
 * written characters. Constant values are turned into chars first: a null string becomes "null",
 * an int becomes its decimal text, and a char stays a single char. For byte arrays, the wide input
 * picks one byte or two per char. If any part is not known, the node stays in the graph unchanged.
 */
package com.oracle.graal.enterprise.stringopt;

import jdk.vm.ci.meta.JavaConstant;
import jdk.vm.ci.meta.JavaKind;

import com.oracle.graal.enterprise.stringopt.StringExpansion.ExpansionKind;

import org.graalvm.compiler.core.common.type.StampFactory;
import org.graalvm.compiler.debug.GraalError;
import org.graalvm.compiler.graph.Node;
import org.graalvm.compiler.graph.NodeClass;
import org.graalvm.compiler.nodeinfo.NodeCycles;
import org.graalvm.compiler.nodeinfo.NodeInfo;
import org.graalvm.compiler.nodeinfo.NodeSize;
import org.graalvm.compiler.nodes.ConstantNode;
import org.graalvm.compiler.nodes.FixedWithNextNode;
import org.graalvm.compiler.nodes.ValueNode;
import org.graalvm.compiler.nodes.spi.Lowerable;
import org.graalvm.compiler.nodes.spi.Virtualizable;
import org.graalvm.compiler.nodes.spi.VirtualizerTool;
import org.graalvm.compiler.nodes.virtual.VirtualArrayNode;

/**
 * A write of a value's characters into an array. If the array is resolved as a VirtualArrayNode,
 * its entries are set directly during virtualization.
 */
@NodeInfo(cycles = NodeCycles.CYCLES_64, cyclesRationale = "Rough estimation", size = NodeSize.SIZE_64, sizeRationale = "Rough estimation")
public class VirtualArrayWriteNode extends FixedWithNextNode implements Lowerable, Virtualizable {

    public static final NodeClass<VirtualArrayWriteNode> TYPE = NodeClass.create(VirtualArrayWriteNode.class);
    /**
     * Index of the first char to write; it must fold to a non-negative constant for the virtual
     * write.
     */
    @Node.Input
    private ValueNode offset;
    @Node.Input
    private ValueNode array;
    @Node.Input
    private ValueNode value;
    /**
     * Number of chars to write; it must fold to a constant.
     */
    @Node.Input
    private ValueNode length;
    /**
     * Optional input that virtualize does not read; it is reached only through getPosition.
     */
    @Node.OptionalInput
    private ValueNode position;
    /**
     * For byte arrays, a constant 1 means two bytes per char; any other or non-constant value
     * means one byte per char.
     */
    @Node.Input
    private ValueNode wide;
    /**
     * How a constant value becomes chars: String, Int or Char.
     */
    private ExpansionKind kind;

    public VirtualArrayWriteNode(ValueNode offset, ValueNode array, ValueNode value, ValueNode length, ValueNode position, ValueNode wide, ExpansionKind kind) {
        // The int result is the offset just past the written chars, as the virtual path shows when
        // it replaces the node with start + length.
        super(TYPE, StampFactory.forKind(JavaKind.Int));
        this.offset = offset;
        this.array = array;
        this.value = value;
        this.length = length;
        this.position = position;
        this.wide = wide;
        this.kind = kind;
    }

    public ValueNode getValue() {
        return value;
    }

    public ValueNode getArray() {
        return array;
    }

    public ValueNode getOffset() {
        return offset;
    }

    public ExpansionKind getKind() {
        return kind;
    }

    public ValueNode getLength() {
        return length;
    }

    public ValueNode getPosition() {
        return position;
    }

    public ValueNode getWide() {
        return wide;
    }

    @Override
    public FixedWithNextNode asNode() {
        return this;
    }

    @Override
    public void virtualize(VirtualizerTool tool) {
        // Aliases give the virtual object or folded value that escape analysis currently holds for
        // each input. Without a VirtualArrayNode alias, the method does nothing.
        ValueNode arrayAlias = tool.getAlias(array);
        ValueNode item = tool.getAlias(value);
        if (arrayAlias instanceof VirtualArrayNode) {
            ValueNode alias = tool.getAlias(offset);
            ValueNode length = tool.getAlias(this.length);
            // A non-constant offset or length is marked -1. A start or length of -1 keeps the write
            // from happening here.
            int start = alias.isConstant() ? alias.asJavaConstant().asInt() : -1;
            int constLength = length.isConstant() ? length.asJavaConstant().asInt() : -1;

            VirtualArrayNode array = (VirtualArrayNode) arrayAlias;
            // Example: start 3 and length 2 in a 10-entry array pass (3 + 2 <= 10), while start 8
            // with length 3 returns and leaves the node unchanged.
            if (start < 0 || constLength < 0 || start + constLength > array.entryCount()) {
                return;
            }
            // Reads the chars of a constant string object.
            StringConstantReader reader = new StringConstantReader(tool.getMetaAccess(), tool.getConstantReflection());
            if (item.isJavaConstant()) {
                JavaConstant constant = item.asJavaConstant();
                char[] chars;
                if (kind.isString()) {
                    if (constant.isNull()) {
                        chars = "null".toCharArray();
                    } else {
                        chars = reader.readChars(constant);
                    }
                } else if (kind == ExpansionKind.Int) {
                    // For example, -42 gives the three chars '-', '4', '2'.
                    chars = String.valueOf(constant.asInt()).toCharArray();
                } else if (kind == ExpansionKind.Char) {
                    // The int constant is narrowed to a single char.
                    chars = new char[]{(char) constant.asInt()};
                } else {
                    throw GraalError.shouldNotReachHere("Unhandled type: " + kind);
                }
                // Only the first constLength chars are written, so the value may hold more chars
                // than the length asks for.
                assert constLength <= chars.length;
                if (array.entryKind(tool.getMetaAccessExtensionProvider(), 0) == JavaKind.Byte) {
                    // a wide value of 1 stores each char as two bytes
                    boolean wideChars = wide.isJavaConstant() && wide.asJavaConstant().asInt() == 1;
                    if (wideChars) {
                        // The shift binds more loosely than +, so the index is (start + i) * 2.
                        // With start 3, the char 0x0141 at i = 0 goes to entry 6 (low byte 0x41)
                        // and entry 7 (high byte 0x01).
                        for (int i = 0; i < constLength; ++i) {
                            char c = chars[i];
                            tool.setVirtualEntry(array, start + i << 1, ConstantNode.forByte((byte) (c >> 0), graph()));
                            tool.setVirtualEntry(array, (start + i << 1) + 1, ConstantNode.forByte((byte) (c >> 8), graph()));
                        }
                    } else {
                        for (int i = 0; i < constLength; ++i) {
                            // One byte holds only chars up to 0xFF. A larger char fails the
                            // guarantee, with the char in hex as the message, instead of being cut
                            // short.
                            GraalError.guarantee(chars[i] <= 0xFF, "0x%x", (int) (chars[i]));
                            tool.setVirtualEntry(array, start + i, ConstantNode.forByte((byte) chars[i], graph()));
                        }
                    }
                } else {
                    // Arrays that are not byte arrays get one char entry per char.
                    for (int i = 0; i < constLength; ++i) {
                        tool.setVirtualEntry(array, start + i, ConstantNode.forChar(chars[i], graph()));
                    }
                }
                // With start 3 and length 2, the node becomes the constant 5, where the next write
                // can start.
                tool.replaceWith(ConstantNode.forInt(start + constLength, graph()));
            } else {
                // a non-constant value is only written directly for Char
                if (kind == ExpansionKind.Char) {
                    // The entry at start gets the value itself. The result is still start +
                    // constLength, with the length taken from the length input rather than from
                    // the value.
                    tool.setVirtualEntry(array, start, item);
                    tool.replaceWith(ConstantNode.forInt(start + constLength, graph()));
                }
            }
        }
    }

}
