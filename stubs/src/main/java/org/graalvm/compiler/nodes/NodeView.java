/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.nodes;

import org.graalvm.compiler.core.common.type.Stamp;
import org.graalvm.compiler.nodes.spi.CanonicalizerTool;

/** How a node's stamp is read; the stand-in has only the default view. */
public interface NodeView {
    NodeView DEFAULT = new NodeView() {
    };

    default Stamp stamp(ValueNode node) {
        return node.stamp;
    }

    static NodeView from(CanonicalizerTool tool) {
        // This stub ignores the tool and always gives DEFAULT; the compiler's version can return a
        // view the tool supplies.
        return DEFAULT;
    }
}
