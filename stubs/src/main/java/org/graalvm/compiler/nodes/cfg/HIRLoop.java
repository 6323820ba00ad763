/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.nodes.cfg;

import org.graalvm.compiler.core.common.cfg.Loop;

/** A loop of the node graph, headed by a loop begin node. */
public final class HIRLoop extends Loop<Block> {
    HIRLoop(Loop<Block> parent, int index, Block header) {
        super(parent, index, header);
    }
}
