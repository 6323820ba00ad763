package com.oracle.graal.enterprise.aarch64;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.graalvm.compiler.nodes.ConstantNode;
import org.graalvm.compiler.nodes.ValueNode;
import org.junit.jupiter.api.Test;

import com.oracle.graal.enterprise.vectorplugins.VectorConstant;

import jdk.vm.ci.meta.JavaConstant;

class UnsignedMaxNodeTest {

    private static ValueNode fold(int bits, JavaConstant... lanes) {
        ConstantNode vector = VectorConstant.createNode(lanes);
        return (ValueNode) new UnsignedMaxNode(UnsignedMaxNode.Operation.UNSIGNED_MAX, bits, vector).fold(null, vector);
    }

    @Test
    void constantVectorsFoldToTheUnsignedMaximumOfTheLaneBits() {
        // The byte -1 is 255 unsigned, above 127.
        assertEquals(JavaConstant.forInt(255), fold(8, JavaConstant.forByte((byte) 127), JavaConstant.forByte((byte) -1), JavaConstant.forByte((byte) 3)).asConstant());
        assertEquals(JavaConstant.forLong(-2L), fold(64, JavaConstant.forLong(5L), JavaConstant.forLong(-2L), JavaConstant.forLong(-3L)).asConstant());
    }
}
