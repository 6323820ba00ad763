/*
 * Supplies loop data for a graph whose loop objects are CountedLoopEx, so loop phases that get
 * their loop data through this provider use the counted-loop detection above.
 */
package com.oracle.graal.enterprise.loop;

import org.graalvm.compiler.core.common.cfg.Loop;
import org.graalvm.compiler.nodes.StructuredGraph;
import org.graalvm.compiler.nodes.cfg.Block;
import org.graalvm.compiler.nodes.loop.LoopEx;
import org.graalvm.compiler.nodes.loop.LoopsData;
import org.graalvm.compiler.nodes.spi.LoopsDataProvider;

/**
 * The loops-data provider the backends install: every loop it hands out is a {@link CountedLoopEx},
 * as the enterprise loop phases expect.
 */
public class EnterpriseLoopsDataProvider extends LoopsDataProvider {
    @Override
    public LoopsData getLoopsData(StructuredGraph graph) {
        return new LoopsData(graph) {
            @Override
            protected LoopEx createLoop(Loop<Block> loop) {
                // Each call of getLoopsData makes a new LoopsData, and this override wraps every
                // loop it finds, passing that LoopsData as the loop's data.
                return new CountedLoopEx(loop, this);
            }
        };
    }
}
