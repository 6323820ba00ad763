/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.phases.common;

import org.graalvm.compiler.nodes.StructuredGraph;
import org.graalvm.compiler.nodes.gc.BarrierSet;
import org.graalvm.compiler.nodes.gc.CardTableBarrierSet;
import org.graalvm.compiler.nodes.gc.WriteBarrier;
import org.graalvm.compiler.nodes.memory.FixedAccessNode;
import org.graalvm.compiler.nodes.spi.CoreProviders;
import org.graalvm.compiler.phases.BasePhase;

/** Host phase that puts a card-marking barrier after each store that needs one and has none. */
public class WriteBarrierAdditionPhase extends BasePhase<CoreProviders> {
    @Override
    protected void run(StructuredGraph graph, CoreProviders context) {
        BarrierSet barrierSet = context.getPlatformConfigurationProvider().getBarrierSet();
        // Only card-table barriers are added in this stub; Graal's phase lets any barrier set add
        // its barriers to each access.
        if (barrierSet instanceof CardTableBarrierSet) {
            CardTableBarrierSet cardTable = (CardTableBarrierSet) barrierSet;
            for (FixedAccessNode access : graph.getNodes(FixedAccessNode.TYPE).snapshot()) {
                if (cardTable.needsBarrier(access) && !cardTable.hasBarrier(access)) {
                    graph.addAfterFixed(access, graph.add(new WriteBarrier(access.getAddress())));
                }
            }
        }
    }
}
