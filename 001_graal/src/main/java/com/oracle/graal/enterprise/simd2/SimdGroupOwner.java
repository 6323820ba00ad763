/*
 * Marks nodes that own a SIMD group, and by default the group itself serves as the node.
 */
package com.oracle.graal.enterprise.simd2;

import org.graalvm.compiler.graph.Node;
import org.graalvm.compiler.graph.NodeInterface;

public interface SimdGroupOwner extends NodeInterface {
    SimdGroup<ComponentNode> getGroup();

    @Override
    default Node asNode() {
        return getGroup();
    }
}
