/*
 * Base for one member of a SIMD group, carrying a width that is fixed at construction and never
 * changed afterwards. The annotation keeps these nodes out of cycle and size cost estimates.
 */
package com.oracle.graal.enterprise.simd2;

import org.graalvm.compiler.graph.NodeClass;
import org.graalvm.compiler.nodeinfo.NodeCycles;
import org.graalvm.compiler.nodeinfo.NodeInfo;
import org.graalvm.compiler.nodeinfo.NodeSize;

@NodeInfo(cycles = NodeCycles.CYCLES_IGNORED, size = NodeSize.SIZE_IGNORED)
public abstract class SimdComponent extends SimdNode {
    public static final NodeClass<SimdComponent> TYPE = NodeClass.create(SimdComponent.class);
    protected final int width;

    protected SimdComponent(NodeClass<? extends SimdComponent> c, int width) {
        super(c);
        this.width = width;
    }

    public int getWidth() {
        return width;
    }
}
