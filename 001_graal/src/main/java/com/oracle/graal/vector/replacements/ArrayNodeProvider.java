/*
 * Exposes the length, base offset, element size and stamp of an array allocation, and lets the
 * allocating new-array node stand in as this interface's graph node.
 */
package com.oracle.graal.vector.replacements;

import org.graalvm.compiler.graph.Node;
import org.graalvm.compiler.graph.NodeInterface;
import org.graalvm.compiler.nodes.ValueNode;
import org.graalvm.compiler.nodes.java.AbstractNewArrayNode;

import com.oracle.graal.enterprise.compiler.arrays.ArrayStamp;

public interface ArrayNodeProvider extends NodeInterface {
    ValueNode getLength();
    int getArrayBaseOffset();
    int getElementSize();
    ArrayStamp getArrayStamp();
    AbstractNewArrayNode getNewArrayNode();

    @Override
    default Node asNode() { return getNewArrayNode(); }
}
