/*
 * An interface over value nodes that the vector graph code handles uniformly. Its default method
 * derives a stamp pair from the node's current stamp.
 */
package com.oracle.graal.enterprise.vectornodes;

import org.graalvm.compiler.core.common.type.StampPair;
import org.graalvm.compiler.nodes.NodeView;
import org.graalvm.compiler.nodes.ValueNodeInterface;

/**
 * A value of the vector graph that the vectorizer and its transformations work on.
 */
public interface GraphValue extends ValueNodeInterface {
    /**
     * The stamp of the value, for example for a parameter that stands in for it.
     */
    default StampPair getStampPair() {
        // createSingle uses the same stamp for both halves of the pair.
        return StampPair.createSingle(asNode().stamp(NodeView.DEFAULT));
    }
}
