package com.oracle.graal.enterprise.readproxy2;

import com.oracle.graal.enterprise.readproxy.ReadProxyUtil;

import java.util.ListIterator;

import org.graalvm.compiler.graph.Node;
import org.graalvm.compiler.nodes.FixedNode;
import org.graalvm.compiler.nodes.FixedWithNextNode;
import org.graalvm.compiler.nodes.StructuredGraph;
import org.graalvm.compiler.nodes.StructuredGraph.ScheduleResult;
import org.graalvm.compiler.nodes.cfg.Block;
import org.graalvm.compiler.nodes.memory.FloatingReadNode;
import org.graalvm.compiler.nodes.spi.CoreProviders;
import org.graalvm.compiler.phases.BasePhase;
import org.graalvm.compiler.phases.schedule.SchedulePhase;
import org.graalvm.compiler.phases.schedule.SchedulePhase.SchedulingStrategy;

/**
 * This phase schedules the graph and, for every scheduled {@link FloatingReadNode}, links a
 * {@link ReadProxyNode} into the fixed node chain at the position of the read.
 *
 * @see ReadProxyCleanupPhase
 */
public final class ReadProxyPhase extends BasePhase<CoreProviders> {

    @Override
    protected void run(StructuredGraph graph, CoreProviders phaseContext) {
        // Only graphs past floating reads are handled. The graph is rescheduled first with the
        // strategy chosen by the option.
        if (!ReadProxyUtil.isAfterFloatingReads(graph)) {
            return;
        }
        SchedulingStrategy schedulingStrategy = com.oracle.graal.enterprise.readproxy.ReadProxyPhase.Options.ReadProxySchedulingStrategy.getValue(graph.getOptions());
        new SchedulePhase(schedulingStrategy).apply(graph);

        ProxyInserter inserter = new ProxyInserter();
        ScheduleResult schedule = graph.getLastSchedule();
        for (Block block : schedule.getCFG().getBlocks()) {
            inserter.processBlock(block, schedule);
        }
    }

    /**
     * The node is new to this schedule, so the block map must grow to cover it. ListIterator.add
     * inserts it after the node just returned, and the current iteration does not visit it.
     */
    private static void insertProxy(ScheduleResult schedule, ReadProxyNode proxyNode, Block block, ListIterator<Node> nodeIterator) {
        schedule.getNodeToBlockMap().setAndGrow(proxyNode, block);
        nodeIterator.add(proxyNode);
    }

    private static class ProxyInserter {

        private FixedWithNextNode lastFixed;
        private ReadProxyNode pendingProxy;
        private ListIterator<Node> nodeIterator;
        private Block block;
        private ScheduleResult schedule;

        /**
         * A proxy is linked after the last fixed node seen when its read is scheduled. Its next is
         * the following fixed node in the block, or the begin of the single successor at block
         * end. append overwrites the previous next link, and this step restores it behind the
         * proxy. Each proxy is listed in the schedule right after its read, so several reads
         * between two fixed nodes give proxies listed in their chain order.
         */
        void processBlock(Block block, ScheduleResult schedule) {
            this.lastFixed = block.getBeginNode();
            this.pendingProxy = null;
            this.block = block;
            this.schedule = schedule;

            nodeIterator = schedule.nodesFor(block).listIterator();
            while (nodeIterator.hasNext()) {
                Node node = nodeIterator.next();
                if (!node.isAlive()) {
                    continue;
                }
                // The begin node is skipped because lastFixed already starts there.
                if (pendingProxy != null && node instanceof FixedNode && node != block.getBeginNode()) {
                    pendingProxy.setNext((FixedNode) node);
                    pendingProxy = null;
                }
                if (node instanceof FixedWithNextNode) {
                    lastFixed = (FixedWithNextNode) node;
                }
                processNode(node);
            }
            if (pendingProxy != null) {
                // A proxy still open at the end of a block can only be linked if the block has
                // exactly one successor.
                assert block.getSuccessorCount() == 1;
                pendingProxy.setNext(block.getFirstSuccessor().getBeginNode());
            }
        }

        void append(ReadProxyNode proxyNode) {
            lastFixed.setNext(proxyNode);
            lastFixed = proxyNode;
            pendingProxy = proxyNode;
            insertProxy(schedule, proxyNode, block, nodeIterator);
        }

        void processNode(Node n) {
            if (n instanceof FloatingReadNode) {
                FloatingReadNode floatingReadNode = (FloatingReadNode) n;
                ReadProxyNode r = n.graph().add(new ReadProxyNode(floatingReadNode));
                append(r);
            }
        }
    }
}
