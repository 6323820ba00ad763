/*
 * Replaces the string concatenation nodes with ordinary code during lowering. A runtime value
 * becomes a static call of a helper defined here, which computes a string's coder, the length of a
 * value's text, or writes that text into a byte array. replaceWithCall finds the helper by
 * reflection on its name and parameter types, resolves it, and puts the invoke in place of the
 * fixed node. The length of a char is folded to the constant 1, and leftover value lists are
 * removed.
 */
package com.oracle.graal.enterprise.stringopt;

import java.lang.reflect.Method;

import jdk.vm.ci.meta.ResolvedJavaMethod;

import org.graalvm.compiler.core.common.type.StampFactory;
import org.graalvm.compiler.core.common.type.StampPair;
import org.graalvm.compiler.debug.GraalError;
import org.graalvm.compiler.graph.Node;
import org.graalvm.compiler.nodes.CallTargetNode.InvokeKind;
import org.graalvm.compiler.nodes.ConstantNode;
import org.graalvm.compiler.nodes.FixedWithNextNode;
import org.graalvm.compiler.nodes.InvokeNode;
import org.graalvm.compiler.nodes.StructuredGraph;
import org.graalvm.compiler.nodes.ValueNode;
import org.graalvm.compiler.nodes.java.MethodCallTargetNode;
import org.graalvm.compiler.nodes.spi.LoweringTool;

/**
 * Lowering of the nodes the string builder optimization leaves for lowering. A value the node
 * computes at run time becomes a call of the method below that computes it: FieldLoadNode the coder
 * of a string, StringLengthNode the length of a value's text, VirtualArrayWriteNode the write of a
 * value's text into the new string's byte array. The lowerer calls {@link #lower} first and lowers
 * a node itself only where it returns false.
 */
public final class StringConcatLowering {

    private StringConcatLowering() {
    }

    /**
     * Lowers the node if it is one of this optimization's nodes.
     *
     * @return true if the node was lowered
     */
    public static boolean lower(Node node, LoweringTool tool) {
        if (node instanceof FieldLoadNode) {
            // coder has only a String overload, so the value type is fixed here.
            replaceWithCall((FixedWithNextNode) node, tool, "coder", String.class, ((FieldLoadNode) node).getObject());
        } else if (node instanceof StringLengthNode) {
            StringLengthNode length = (StringLengthNode) node;
            // A char always prints as exactly one character, so no call is needed; the floating
            // constant takes the place of the fixed node.
            if (length.getKind() == StringExpansion.ExpansionKind.Char) {
                length.graph().replaceFixedWithFloating(length, ConstantNode.forInt(1, length.graph()));
            } else {
                replaceWithCall(length, tool, "length", typeOf(length.getKind()), length.getInput());
            }
        } else if (node instanceof VirtualArrayWriteNode) {
            VirtualArrayWriteNode write = (VirtualArrayWriteNode) node;
            replaceWithCall(write, tool, "write", typeOf(write.getKind()), write.getArray(), write.getOffset(), write.getValue(), write.getWide());
        } else if (node instanceof ValueListNode) {
            // The phase replaces every list that has users by the nodes that build its string.
            GraalError.guarantee(node.hasNoUsages(), "value list left for lowering: %s", node);
            ((ValueListNode) node).graph().removeFixed((ValueListNode) node);
        } else {
            return false;
        }
        return true;
    }

    private static Class<?> typeOf(StringExpansion.ExpansionKind kind) {
        // Every string-like expansion kind maps to the String overloads, Int to int and anything
        // else to char. The result selects the overload that replaceWithCall looks up.
        return kind.isString() ? String.class : kind == StringExpansion.ExpansionKind.Int ? int.class : char.class;
    }

    /**
     * Replaces the node by a call of the method of this class with that name whose value parameter
     * has the given type.
     */
    private static void replaceWithCall(FixedWithNextNode node, LoweringTool tool, String name, Class<?> valueType, ValueNode... arguments) {
        Method found = null;
        for (Method m : StringConcatLowering.class.getDeclaredMethods()) {
            // The value parameter is parameter 0 for one-argument helpers and parameter 2 for
            // write(array, offset, value, wide). Name, count and that type together single out one
            // overload.
            if (m.getName().equals(name) && m.getParameterCount() == arguments.length && m.getParameterTypes()[arguments.length == 1 ? 0 : 2] == valueType) {
                found = m;
            }
        }
        ResolvedJavaMethod method = tool.getMetaAccess().lookupJavaMethod(found);
        StructuredGraph graph = node.graph();
        // The call's stamp comes from the helper's return kind, which is int for every helper
        // here.
        MethodCallTargetNode callTarget = graph.add(new MethodCallTargetNode(InvokeKind.Static, method, arguments, StampPair.createSingle(StampFactory.forKind(method.getSignature().getReturnKind()))));
        // The invoke reuses the node's bytecode index when the node has a source position, and 0
        // otherwise.
        InvokeNode invoke = graph.add(new InvokeNode(callTarget, node.getNodeSourcePosition() == null ? 0 : node.getNodeSourcePosition().getBCI()));
        // The invoke takes the node's place in the fixed control flow, and the node's users now
        // read the call's result.
        graph.replaceFixedWithFixed(node, invoke);
    }

    /** The coder of a string under compact strings: 1 if a char does not fit in a byte. */
    static int coder(String value) {
        // A null string gives coder 0, consistent with the text "null" that the other helpers
        // print for it.
        if (value != null) {
            for (int i = 0; i < value.length(); i++) {
                // One char above 0xFF makes the whole string wide. For "aĀ" the second char is
                // 0x100, so the coder is 1.
                if (value.charAt(i) > 0xFF) {
                    return 1;
                }
            }
        }
        return 0;
    }

    static int length(String value) {
        // String.valueOf turns null into the text "null", so a null value has length 4.
        return String.valueOf(value).length();
    }

    static int length(int value) {
        // The printed length of the number, sign included: -42 gives 3.
        return String.valueOf(value).length();
    }

    /**
     * Writes the text at the char index offset, one byte per char or, if wide is 1, two bytes per
     * char with the low byte first, and returns the index after it.
     */
    static int write(byte[] array, int offset, String value, int wide) {
        String text = String.valueOf(value);
        for (int i = 0; i < text.length(); i++) {
            // Each char goes to char index offset + i; turning that index into a byte position is
            // left to the char overload.
            write(array, offset + i, text.charAt(i), wide);
        }
        // The returned index lets writes be chained: writing "ab" at 3 returns 5, where the next
        // value starts.
        return offset + text.length();
    }

    static int write(byte[] array, int offset, int value, int wide) {
        return write(array, offset, String.valueOf(value), wide);
    }

    static int write(byte[] array, int offset, char value, int wide) {
        if (wide == 1) {
            // The wide case passes the same char index to StringConstantReader.putChar for the
            // two-byte store.
            StringConstantReader.putChar(array, offset, value);
        } else {
            // The narrow form keeps only the low eight bits of the char, so it is exact only for
            // chars up to 0xFF, which is what coder 0 means.
            array[offset] = (byte) value;
        }
        return offset + 1;
    }
}
