/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.nodes.spi;

import org.graalvm.compiler.graph.NodeInterface;
import org.graalvm.compiler.graph.iterators.NodeIterable;
import org.graalvm.compiler.nodes.FrameState;

/** A node that may carry frame states. */
public interface NodeWithState extends NodeInterface {
    /** The frame states among the node's inputs. */
    default NodeIterable<FrameState> states() {
        return asNode().inputs().filter(FrameState.class);
    }
}
