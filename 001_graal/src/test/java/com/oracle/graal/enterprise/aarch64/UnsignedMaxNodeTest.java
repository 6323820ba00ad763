/*
 * Checks constant folding of an unsigned maximum over vector lanes. fold builds a vector constant
 * from the lanes and wraps it in an UNSIGNED_MAX node of the given bit width. It folds that node
 * with a null first argument and the vector as the value. The test then compares the folded
 * constant and, for bytes, the folded stamp.
 */
package com.oracle.graal.enterprise.aarch64;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.graalvm.compiler.core.common.type.IntegerStamp;
import org.graalvm.compiler.nodes.ConstantNode;
import org.graalvm.compiler.nodes.NodeView;
import org.graalvm.compiler.nodes.ValueNode;
import org.junit.jupiter.api.Test;

import com.oracle.graal.enterprise.vectorplugins.VectorConstant;

import jdk.vm.ci.meta.JavaConstant;

class UnsignedMaxNodeTest {

    private static ValueNode fold(int bits, JavaConstant... lanes) {
        ConstantNode vector = VectorConstant.createNode(lanes);
        // The same constant node is both the node's input and the value passed to fold, so the
        // node folds its own input.
        return (ValueNode) new UnsignedMaxNode(UnsignedMaxNode.Operation.UNSIGNED_MAX, bits, vector).fold(null, vector);
    }

    @Test
    void constantVectorsFoldToTheUnsignedMaximumOfTheLaneBits() {
        // The byte -1 is 255 unsigned, above 127; the result keeps the node's 8-bit stamp.
        ValueNode bytes = fold(8, JavaConstant.forByte((byte) 127), JavaConstant.forByte((byte) -1), JavaConstant.forByte((byte) 3));
        assertEquals(JavaConstant.forByte((byte) -1), bytes.asConstant());
        assertEquals(IntegerStamp.createConstant(8, -1), bytes.stamp(NodeView.DEFAULT));
        // At 64 bits, -2 reads as 2^64 - 2 and -3 as 2^64 - 3. So -2 beats both -3 and 5, even
        // though it is the smallest as a signed value.
        assertEquals(JavaConstant.forLong(-2L), fold(64, JavaConstant.forLong(5L), JavaConstant.forLong(-2L), JavaConstant.forLong(-3L)).asConstant());
    }
}
