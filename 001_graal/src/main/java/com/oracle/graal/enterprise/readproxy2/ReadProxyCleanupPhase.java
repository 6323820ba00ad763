/*
 * Once floating reads exist, removes every ReadProxyNode: each must be unused, drops its inputs,
 * is unlinked from the fixed chain so its predecessor reaches its next node, then is deleted.
 */
package com.oracle.graal.enterprise.readproxy2;

import com.oracle.graal.enterprise.readproxy.ReadProxyUtil;

import org.graalvm.compiler.nodes.StructuredGraph;
import org.graalvm.compiler.nodes.util.GraphUtil;
import org.graalvm.compiler.phases.Phase;

public final class ReadProxyCleanupPhase extends Phase {

    @Override
    protected void run(StructuredGraph graph) {
        if (!ReadProxyUtil.isAfterFloatingReads(graph)) {
            return;
        }
        for (ReadProxyNode proxy : graph.getNodes(ReadProxyNode.TYPE)) {
            assert proxy.hasNoUsages();
            proxy.clearInputs();
            GraphUtil.unlinkFixedNode(proxy);
            proxy.safeDelete();
        }
    }

}
