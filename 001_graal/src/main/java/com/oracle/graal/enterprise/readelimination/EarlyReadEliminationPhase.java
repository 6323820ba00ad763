/*
 * Works in one pass: run schedules the graph, walks its blocks from the start block with an
 * Eliminator, then drops the schedule and canonicalizes if the walk changed anything. Its
 * MemoryStateBlockIterator base calls the Eliminator back for writes, memory kills and other fixed
 * nodes. At each merge the Eliminator uses a fresh Merger, and it handles loops itself in
 * processLoop. Its states are MemoryStateWrapper store caches, one per control-flow path and
 * cloned at splits. The schedule it holds is read by blockOf to place values when proxying at loop
 * exits, and the replaced count is the only state run reads back.
 */
package com.oracle.graal.enterprise.readelimination;

import java.util.ArrayList;
import java.util.List;

import org.graalvm.collections.EconomicSet;
import org.graalvm.compiler.core.common.cfg.Loop;
import org.graalvm.compiler.graph.Graph;
import org.graalvm.compiler.graph.Node;
import org.graalvm.compiler.nodes.AbstractBeginNode;
import org.graalvm.compiler.nodes.AbstractMergeNode;
import org.graalvm.compiler.nodes.FixedNode;
import org.graalvm.compiler.nodes.LoopExitNode;
import org.graalvm.compiler.nodes.PhiNode;
import org.graalvm.compiler.nodes.ProxyNode;
import org.graalvm.compiler.nodes.StructuredGraph;
import org.graalvm.compiler.nodes.ValueNode;
import org.graalvm.compiler.nodes.ValueProxyNode;
import org.graalvm.compiler.nodes.StructuredGraph.ScheduleResult;
import org.graalvm.compiler.nodes.cfg.Block;
import org.graalvm.compiler.nodes.memory.MemoryKill;
import org.graalvm.compiler.nodes.memory.ReadNode;
import org.graalvm.compiler.nodes.memory.WriteNode;
import org.graalvm.compiler.nodes.memory.address.AddressNode;
import org.graalvm.compiler.nodes.memory.address.IndexAddressNode;
import org.graalvm.compiler.nodes.memory.address.OffsetAddressNode;
import org.graalvm.compiler.nodes.spi.CoreProviders;
import org.graalvm.compiler.nodes.util.GraphUtil;
import org.graalvm.compiler.phases.BasePhase;
import org.graalvm.compiler.phases.common.CanonicalizerPhase;
import org.graalvm.compiler.phases.graph.ReentrantBlockIterator;
import org.graalvm.compiler.phases.schedule.SchedulePhase;
import org.graalvm.compiler.phases.schedule.SchedulePhase.SchedulingStrategy;
import org.graalvm.word.LocationIdentity;

import com.oracle.graal.enterprise.merge.IdentityStack;
import com.oracle.graal.enterprise.merge.MemoryStateBlockIterator;
import com.oracle.graal.enterprise.merge.MemoryStateMerger;
import com.oracle.graal.enterprise.merge.MemoryStateMerger.MemoryStateWrapper;
import com.oracle.graal.enterprise.merge.StoreCache;
import com.oracle.graal.enterprise.merge.StoreCache.CachedStore;
import com.oracle.graal.enterprise.merge.StoreCache.StoreKey;
import com.oracle.graal.enterprise.merge.StoreCache.StoreVisitor;
import com.oracle.graal.enterprise.readproxy.LoopReadEliminator;
import com.oracle.graal.enterprise.readproxy.LoopReadEliminator.LoopSummary;
import com.oracle.graal.enterprise.readproxy.ReadProxyUtil;

/**
 * Replaces a fixed read by the value that a dominating write or read of the same location gives in
 * the same memory state. The blocks are walked in order with one {@link StoreCache} per path; a
 * write replaces what is known of its location, a kill drops it, and at a merge only the stores
 * all paths agree on stay, as phis where their values differ. A loop is entered with the state its
 * {@link LoopReadEliminator} summary leaves: locations the loop neither writes nor invalidates keep
 * their values, and a location the loop writes the same way on every back edge gets a loop phi.
 * A value computed inside a loop leaves it through a proxy where the graph's loop values have
 * proxies.
 */
public class EarlyReadEliminationPhase extends BasePhase<CoreProviders> {

    /**
     * Applied after the walk, and only when the walk replaced a read or added nodes.
     */
    private final CanonicalizerPhase canonicalizer;
    /**
     * Whether loops are entered with their summary; without it a loop starts knowing nothing.
     */
    private final boolean processLoops;

    /**
     * @param cloneReadElimination whether reads of array clones are handled too; the graphs this
     *            phase gets here hold no clone node, so the flag is not kept
     */
    public EarlyReadEliminationPhase(CanonicalizerPhase canonicalizer, boolean processLoops, boolean cloneReadElimination) {
        this.canonicalizer = canonicalizer;
        this.processLoops = processLoops;
    }

    @Override
    protected void run(StructuredGraph graph, CoreProviders context) {
        // The loop summaries look up the block of a write's base in the last schedule.
        new SchedulePhase(SchedulingStrategy.EARLIEST).apply(graph);
        ScheduleResult schedule = graph.getLastSchedule();
        // Nodes created after this mark include the phis and proxies the walk adds; they trigger
        // canonicalization even when no read was replaced.
        Graph.Mark mark = graph.getMark();
        Eliminator eliminator = new Eliminator(context, schedule, graph.hasValueProxies());
        ReentrantBlockIterator.apply(eliminator, schedule.getCFG().getStartBlock());
        // The replaced reads and the added phis and proxies no longer match this schedule, so it
        // is not left attached to the graph.
        graph.clearLastSchedule();
        if (eliminator.replaced > 0 || graph.getNewNodes(mark).isNotEmpty()) {
            canonicalizer.apply(graph, context);
        }
    }

    private final class Eliminator extends MemoryStateBlockIterator<MemoryStateWrapper> {
        private final CoreProviders providers;
        private final ScheduleResult schedule;
        private final boolean valueProxies;
        private final LoopReadEliminator loopReadEliminator;
        /**
         * Number of reads replaced; run reads it to decide on canonicalization.
         */
        int replaced;

        Eliminator(CoreProviders providers, ScheduleResult schedule, boolean valueProxies) {
            super(providers);
            this.providers = providers;
            this.schedule = schedule;
            this.valueProxies = valueProxies;
            this.loopReadEliminator = new LoopReadEliminator(providers, false);
        }

        @Override
        protected MemoryStateWrapper getInitialState() {
            // Nothing is known about memory at the start block.
            return new MemoryStateWrapper();
        }

        @Override
        protected MemoryStateWrapper cloneState(MemoryStateWrapper state) {
            // Each successor of a split gets a state over a copy of the store graph, so stores
            // learned on one path stay out of the other.
            return new MemoryStateWrapper(state.getGraph().copy());
        }

        @Override
        protected MemoryStateWrapper merge(Block merge, List<MemoryStateWrapper> states) {
            // A merge block begins with its merge node, which the Merger needs to place phis;
            // mergeStatesOnly combines the predecessor states without visiting their blocks.
            return new Merger(providers, (AbstractMergeNode) merge.getBeginNode()).mergeStatesOnly(states);
        }

        /**
         * Another key of the written location may name the same memory, so the write leaves only
         * its own store known there.
         */
        @Override
        protected boolean handleWrite(MemoryStateWrapper state, WriteNode write, StoreKey key) {
            // The location is drained before the store is added, so the new store is not itself
            // drained.
            state.getGraph().drainLocation(key.identity, null, StoreVisitor.NO_OP);
            state.getGraph().addWrite(key, write.value(), write);
            return true;
        }

        /**
         * Only a node that changes memory, or a control sink or node with a frame state, drops what
         * is known; a read reports its location too but leaves memory as it is.
         */
        @Override
        protected void onStore(MemoryStateWrapper state, LocationIdentity location, StoreKey key, FixedNode node) {
            if (!(node instanceof MemoryKill) && !ReadProxyUtil.isControlOrState(node)) {
                return;
            }
            // A kill of the any location empties the whole cache; a kill of one location drains
            // only that location.
            if (location.isAny()) {
                state.getGraph().drain(StoreVisitor.NO_OP);
            } else {
                state.getGraph().drainLocation(location, key, StoreVisitor.NO_OP);
            }
        }

        @Override
        protected void onNode(MemoryStateWrapper state, FixedNode node) {
            // Only reads of one single location are candidates; other reads are neither replaced
            // nor cached.
            if (!(node instanceof ReadNode) || !((ReadNode) node).getLocationIdentity().isSingle()) {
                return;
            }
            ReadNode read = (ReadNode) node;
            // Unproxying lets reads through a proxy of an address share a key with reads of the
            // address itself.
            AddressNode address = (AddressNode) GraphUtil.unproxify(read.getAddress());
            if (!(address instanceof OffsetAddressNode) && !(address instanceof IndexAddressNode)) {
                return;
            }
            // Two accesses match only when they share both the unproxied address node and the
            // location identity.
            StoreKey key = new StoreKey(address, read.getLocationIdentity());
            CachedStore cached = state.getValue(key);
            // A cached value with an incompatible stamp is not used; the read is then recorded
            // under the key for later reads.
            if (cached != null && ReadProxyUtil.isStampCompatible(read, cached.value)) {
                // The read leaves control flow, and its usages take the cached value.
                read.graph().replaceFixedWithFloating(read, cached.value);
                replaced++;
            } else {
                state.getGraph().addStore(key, new CachedStore(read, read.getBarrierType()));
            }
        }

        @Override
        protected List<MemoryStateWrapper> processLoop(Loop<Block> loop, MemoryStateWrapper initialState) {
            // The loop starts from a fresh state rather than from initialState, so at the header
            // only what the summary carries in is known.
            MemoryStateWrapper loopState = new MemoryStateWrapper();
            if (processLoops) {
                LoopSummary summary = loopReadEliminator.getLoopState(loop);
                // The summary is merged into a clone, which leaves the entry state itself
                // unchanged.
                summary.mergeInto(cloneState(initialState), loopState, loop.getHeader().getBeginNode().graph());
                keepLoopEntryValues(summary, loopState);
            }
            // The exit states come back in the order of loop.getLoopExits(), which the index below
            // relies on.
            List<MemoryStateWrapper> exitStates = ReentrantBlockIterator.processLoop(this, loop, loopState).exitStates;
            for (int i = 0; i < exitStates.size(); i++) {
                AbstractBeginNode exit = loop.getLoopExits().get(i).getBeginNode();
                // Proxies are made only when the graph has value proxies and the exit begins with
                // a LoopExitNode.
                if (valueProxies && exit instanceof LoopExitNode) {
                    proxyLoopValues(loop, (LoopExitNode) exit, exitStates.get(i));
                }
            }
            return exitStates;
        }

        /**
         * A summary store still tied to the loop's merge node has no value flowing in, and of the
         * stores the loop stacks on one location only the last one is sure: an earlier one may
         * name the same memory as a later one.
         */
        private void keepLoopEntryValues(LoopSummary summary, MemoryStateWrapper loopState) {
            // Collected into a set, so a location written several times in the loop is trimmed
            // only once.
            EconomicSet<LocationIdentity> written = EconomicSet.create();
            summary.getWrites().forEach(write -> written.add(write.getLocationIdentity()));
            for (LocationIdentity location : written) {
                IdentityStack stack = loopState.getLocationStack(location);
                if (stack != null && stack.size() > 1) {
                    // Example: for stores A, B and C stacked on one location, the drain is given
                    // B, the entry just below C.
                    loopState.getGraph().drainLocation(location, stack.get(stack.size() - 2), StoreVisitor.NO_OP);
                }
            }
            // Keys are gathered first and removed afterwards, so the key set is not changed while
            // it is being iterated.
            List<StoreKey> entryless = new ArrayList<>();
            for (StoreKey key : loopState.getKeys()) {
                if (loopState.getValue(key).hasMergeNode()) {
                    entryless.add(key);
                }
            }
            for (StoreKey key : entryless) {
                loopState.getGraph().removeStore(key);
            }
        }

        private void proxyLoopValues(Loop<Block> loop, LoopExitNode exit, MemoryStateWrapper exitState) {
            for (StoreKey key : exitState.getKeys()) {
                CachedStore store = exitState.getValue(key);
                // Only values the loop computes need a proxy, since a value defined before the
                // loop stays valid after it. A value with no block is not proxied.
                if (loop.getBlocks().contains(blockOf(store.value))) {
                    // unique reuses an equal proxy already in the graph instead of adding a second
                    // one.
                    ValueNode proxy = exit.graph().unique(new ValueProxyNode(store.value, exit));
                    // Later reads after this exit then see the proxy instead of the value computed
                    // inside the loop.
                    exitState.getGraph().replaceStore(key, proxy, store);
                }
            }
        }

        /**
         * The phis and proxies this phase adds are not in the schedule; they belong to the block of
         * their merge or loop exit.
         */
        private Block blockOf(Node value) {
            // Nodes present when the schedule was made are found in its map.
            Block block = schedule.getNodeToBlockMap().get(value);
            if (block == null && value instanceof PhiNode) {
                block = schedule.getCFG().blockFor(((PhiNode) value).merge());
            } else if (block == null && value instanceof ProxyNode) {
                block = schedule.getCFG().blockFor(((ProxyNode) value).proxyPoint());
            }
            return block;
        }
    }

    /**
     * Keeps the stores that all predecessors of a merge agree on; a value that differs between
     * them becomes a phi of the merge.
     */
    private static final class Merger extends MemoryStateMerger<MemoryStateWrapper> {
        /**
         * The merge on which phis for differing values are built.
         */
        private final AbstractMergeNode merge;

        Merger(CoreProviders providers, AbstractMergeNode merge) {
            // The empty wrapper is the result that mergeStates fills.
            super(new MemoryStateWrapper(), providers);
            this.merge = merge;
        }

        @Override
        public void mergeBlock(MemoryStateWrapper blockState, StoreCache.StoreCacheCursor summary, FixedNode other) {
            // Only mergeStatesOnly is used, which does not visit the blocks.
        }

        @Override
        public void mergeStates(List<MemoryStateWrapper> states) {
            // Only keys of the first predecessor are tried, because a key it lacks cannot be
            // common to all. Keys the base class marked as killed are skipped.
            states.get(0).getGraph().forEachKey(key -> {
                if (!killedKeys.contains(key)) {
                    initialState.getGraph().addStore(key, mergeValue(states, key, merge));
                }
            });
        }
    }
}
