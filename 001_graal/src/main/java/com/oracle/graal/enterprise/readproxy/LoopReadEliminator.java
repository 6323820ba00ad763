/*
 * Summarizes, for each loop, which memory stores are still known at the loop header after any
 * number of iterations, and which locations the loop writes or invalidates. A LoopStateWalker
 * walks the loop body from an empty state. It caches writes whose base does not depend on the
 * loop, drains locations on other stores, and merges the states at the loop ends at the header
 * into a LoopSummary. Summaries are cached by header block. A nested loop is handled by fetching
 * its summary, which may start a new walker. mergeInto then applies a summary to the state flowing
 * into a loop.
 */
package com.oracle.graal.enterprise.readproxy;

import java.util.ArrayList;
import java.util.List;

import org.graalvm.collections.EconomicMap;
import org.graalvm.collections.EconomicSet;
import org.graalvm.collections.UnmodifiableEconomicSet;
import org.graalvm.compiler.core.common.cfg.Loop;
import org.graalvm.compiler.graph.Graph;
import org.graalvm.compiler.nodes.AbstractMergeNode;
import org.graalvm.compiler.nodes.FixedNode;
import org.graalvm.compiler.nodes.LoopBeginNode;
import org.graalvm.compiler.nodes.NodeView;
import org.graalvm.compiler.nodes.StructuredGraph;
import org.graalvm.compiler.nodes.ValueNode;
import org.graalvm.compiler.nodes.ValuePhiNode;
import org.graalvm.compiler.nodes.cfg.Block;
import org.graalvm.compiler.nodes.memory.WriteNode;
import org.graalvm.compiler.nodes.spi.CoreProviders;
import org.graalvm.compiler.phases.graph.ReentrantBlockIterator;
import org.graalvm.word.LocationIdentity;

import com.oracle.graal.enterprise.merge.IdentityStack;
import com.oracle.graal.enterprise.merge.MemoryStateBlockIterator;
import com.oracle.graal.enterprise.merge.MemoryStateMerger;
import com.oracle.graal.enterprise.merge.MemoryStateMerger.MemoryState;
import com.oracle.graal.enterprise.merge.MemoryStateMerger.MemoryStateWrapper;
import com.oracle.graal.enterprise.merge.StoreCache;
import com.oracle.graal.enterprise.merge.StoreCache.CachedStore;
import com.oracle.graal.enterprise.merge.StoreCache.StoreCacheCursor;
import com.oracle.graal.enterprise.merge.StoreCache.StoreKey;
import com.oracle.graal.enterprise.merge.StoreCache.StoreVisitor;

public class LoopReadEliminator {
    final CoreProviders providers;
    final boolean verifyEnabled;
    /**
     * getLoopState computes a summary only for a header that has no cached entry.
     */
    EconomicMap<Block, LoopSummary> loopStates = EconomicMap.create();
    
    public LoopReadEliminator(CoreProviders providers, boolean verifyEnabled) {
        this.providers = providers;
        this.verifyEnabled = verifyEnabled;
    }
    
    public LoopSummary getLoopState(Loop<Block> loop) {
        if (this.loopStates.containsKey(loop.getHeader())) {
            return this.loopStates.get(loop.getHeader());
        } else {
            // Computing a summary may re-enter getLoopState for nested loops, so their summaries
            // are cached before the outer one.
            LoopSummary state = new LoopStateWalker(loop, providers).computeSummary();
            loopStates.put(loop.getHeader(), state);
            return state;
        }
    }
    
    /**
     * Used by copyState and cloneState to branch a state at a split; the new state wraps the
     * result of copy() on the old state's store cache.
     */
    static class BlockState extends MemoryStateWrapper {
        BlockState() {}
        BlockState(BlockState state) {
            super(state.getGraph().copy());
        }
    }

    public static final class LoopSummary {
        /**
         * Shared by every loop that neither writes nor invalidates a location, so its collections
         * must stay unchanged.
         */
        private static final LoopSummary EMPTY = new LoopSummary();
        
        /**
         * Copy of the store cache merged at the loop header: for each location, the stack of
         * stores known there together with their merged values.
         */
        final StoreCache effects;
        /**
         * Merged values for this loop's merged keys whose nodes were not alive when the summary
         * was built.
         */
        final List<ValueNode> deadNodes = new ArrayList<>();
        /**
         * Write nodes the walker recorded for each location that remains in effects.
         */
        final EconomicSet<WriteNode> writes = EconomicSet.create();
        final EconomicSet<LocationIdentity> killedLocations = EconomicSet.create();
        
        /**
         * Only used for EMPTY: no effects, writes, kills or dead nodes.
         */
        private LoopSummary() {
            effects = new StoreCache();
        }
        
        LoopSummary(StoreCache globalEffects, IdentityStack mergedKeys, LoopStateWalker walker) {
            effects = globalEffects.copy();
            for (LocationIdentity key : effects.getIdentities()) {
                writes.addAll(walker.writesByLocation.get(key));
            }
            // The locations the loop invalidates or overwrites: stores flowing into the loop for
            // them do not hold after it.
            killedLocations.addAll(walker.killedLocations);
            killedLocations.addAll(walker.writesByLocation.getKeys());
            for (StoreKey key : mergedKeys) {
                CachedStore cachedStore = effects.getValue(key);
                if (!cachedStore.value.isAlive()) {
                    deadNodes.add(cachedStore.value);
                }
            }
        }
        
        private static LoopSummary create(LoopStateWalker.MergeState mergeState, BlockState exitState, LoopStateWalker walker) {
            // A loop that leaves nothing cached and neither writes nor kills anything shares EMPTY
            // instead of allocating a summary.
            if (exitState.getGraph().isEmpty() && walker.killedLocations.isEmpty() && walker.writesByLocation.isEmpty()) {
                assert mergeState.getMergedKeys().isEmpty();
                return EMPTY;
            }
            return new LoopSummary(exitState.getGraph(), mergeState.getMergedKeys(), walker);
        }
        
        boolean isKilled(LocationIdentity key) {
            // A kill of any location covers every key.
            return killedLocations.contains(LocationIdentity.any()) || killedLocations.contains(key);
        }
        
        public List<ValueNode> getDeadNodes() {
            return deadNodes;
        }
        
        public boolean isEmpty() {
            return effects.isEmpty();
        }
        
        public UnmodifiableEconomicSet<WriteNode> getWrites() {
            return writes;
        }
             
        public UnmodifiableEconomicSet<LocationIdentity> getKilledLocations() {
            return killedLocations;
        }
        
        /**
         * Applies this summary at the entry of a loop. newInitialState is the state flowing in and
         * initialState is filled with the result. Returns the locations whose incoming stores are
         * not all, in order, among the loop's stores; those are also drained from newInitialState. When
         * newGraph is null, merged values stay out of the graph.
         */
        public <T extends MemoryState> EconomicSet<LocationIdentity> mergeInto(T newInitialState, T initialState, Graph newGraph) {
            boolean updateGraph = newGraph != null;
            EconomicSet<LocationIdentity> killed = EconomicSet.create();
            StoreCache store = this.effects;
            for (LocationIdentity key : store.getIdentities()) {
                IdentityStack stack = store.getStores(key);
                IdentityStack initStack = newInitialState.getLocationStack(key);
                // Example: an incoming stack [a] against the loop's stack [a, b] is kept, while
                // [b, a] is killed and drained; the loop's stores for the location are still added
                // below either way.
                if (initStack == null || !initStack.isSubsequenceOf(stack)) {
                    killed.add(key);
                    newInitialState.getGraph().drainLocation(key, null, StoreVisitor.NO_OP);
                }
                for (StoreKey storeKey : stack) {
                    CachedStore cachedStore = store.getValue(storeKey);
                    assert cachedStore.hasMergeNode();
                    if (newInitialState.containsKey(storeKey)) {
                        CachedStore oldStore = newInitialState.getValue(storeKey);
                        // Input 0 of the summary's phi comes from the empty entry state that
                        // computeSummary puts first, so it is replaced by the value actually
                        // flowing in. The new phi is not added to any graph here.
                        if (cachedStore.value instanceof ValuePhiNode) {
                            ValuePhiNode phi = (ValuePhiNode) cachedStore.value;
                            ValueNode[] values = phi.values().toArray(new ValueNode[0]);
                            values[0] = oldStore.value;
                            ValuePhiNode resultValue = new ValuePhiNode(phi.stamp(NodeView.DEFAULT), phi.merge(), values);
                            cachedStore = new CachedStore(resultValue, cachedStore.barrier);
                        }
                    }
                    // Values that are not alive are added to newGraph through maybeAddOrUnique,
                    // which may return an existing equal node instead.
                    if (updateGraph && !cachedStore.value.isAlive()) {
                        cachedStore = new CachedStore(newGraph.maybeAddOrUnique(cachedStore.value), cachedStore.barrier, cachedStore.mergeNode);
                    }
                    initialState.getGraph().addStore(storeKey, cachedStore);
                }
            }
            // Locations the loop neither stores nor kills pass through with their incoming stacks;
            // locations the loop kills without storing are left out of initialState.
            for (LocationIdentity key : newInitialState.getLocations()) {
                if (!store.containsIdentity(key) && !isKilled(key)) {
                    for (StoreKey storeKey : newInitialState.getLocationStack(key)) {
                        initialState.getGraph().addStore(storeKey, newInitialState.getValue(storeKey));
                    }
                }
            }
            return killed;
        } 
    }

    /**
     * Walks one loop's blocks, nested loops included, tracking cached stores per block and
     * recording every location killed or written anywhere in them.
     */
    private final class LoopStateWalker extends MemoryStateBlockIterator<BlockState> {
        private final Loop<Block> loop;
        private final LoopBeginNode loopBegin;

        /**
         * Once any is added it is the only member; see kill.
         */
        EconomicSet<LocationIdentity> killedLocations = EconomicSet.create();
        EconomicMap<LocationIdentity, EconomicSet<WriteNode>> writesByLocation = EconomicMap.create();
        
        private LoopStateWalker(Loop<Block> loop, CoreProviders providers) {
            super(providers);
            this.loop = loop;
            this.loopBegin = (LoopBeginNode) loop.getHeader().getBeginNode();
        }
        
        public LoopSummary computeSummary() {
            BlockState initialState = newState();
            // The walk starts with no known stores, so only stores made inside the loop appear in
            // the end states.
            ReentrantBlockIterator.LoopInfo<BlockState> resultState = ReentrantBlockIterator.processLoop(LoopStateWalker.this, loop, initialState);
            List<BlockState> loopStates = resultState.endStates;
            // An empty state is placed first for the forward entry, so the header merge sees the
            // loop's end states next to an entry that knows nothing; mergeInto later puts the real
            // incoming value into input 0 of the resulting phis.
            loopStates.add(0, newState());
            MergeState mergeState = new MergeState(new BlockState(), (AbstractMergeNode) loop.getHeader().getBeginNode());
            return LoopSummary.create(mergeState, mergeState.mergeStatesOnly(loopStates), this);
        }

        protected BlockState newState() {
            return new BlockState();
        }

        protected BlockState mergeStates(Block merge, List<BlockState> states) {
            MergeState mergeState = new MergeState(new BlockState(), (AbstractMergeNode) merge.getBeginNode());
            return mergeState.mergeStatesOnly(states);
        }

        protected BlockState copyState(BlockState state) {
            return new BlockState(state);
        }

        @Override
        protected boolean handleWrite(BlockState state, WriteNode write, StoreKey key) {
            // A write whose base is computed inside the loop is neither recorded nor cached,
            // because its base may differ from one iteration to the next.
            if (isDependentOnLoop(write.graph(), key)) {
                return false;
            }
            recordWrite(write, key);
            state.getGraph().addWrite(key, write.value(), write);
            return true;
        }
        
        private boolean isDependentOnLoop(StructuredGraph graph, StoreKey key) {
            // Uses the graph's last schedule to place the base, so a schedule must be present; a
            // constant base is never loop-dependent.
            assert key.offset.isConstant();
            if (!key.base.isConstant()) {
                Block valueBlock = graph.getLastSchedule().getNodeToBlockMap().get(key.base);
                return this.loop.getBlocks().contains(valueBlock);
            }
            return false;
        }
        
        private void recordWrite(WriteNode write, StoreKey key) {
            EconomicSet<WriteNode> writes = this.writesByLocation.get(key.identity);
            if (writes == null) {
                writes = EconomicSet.create();
                this.writesByLocation.put(key.identity, writes);
            }
            writes.add(write);
        }
        
        private boolean isKilledBy(LocationIdentity identity) {
            return this.killedLocations.contains(identity) || this.killedLocations.contains(LocationIdentity.any());
        }

        private void kill(LocationIdentity locationIdentity) {
            // After a kill of any location, further kills add nothing. Killing any clears the
            // specific locations first, so the set holds either specific locations or just any.
            if (this.killedLocations.contains(LocationIdentity.any())) {
                return;
            }
            if (locationIdentity.isAny()) {
                this.killedLocations.clear();
            }
            this.killedLocations.add(locationIdentity);
        }

        @Override
        protected void onStore(BlockState state, LocationIdentity locationIdentity, StoreKey store, FixedNode killingStore) {
            this.kill(locationIdentity);
            if (locationIdentity.isAny()) {
                // A store to any location drops every cached store; otherwise only the given
                // location is drained.
                state.getGraph().drain(StoreVisitor.NO_OP);
            } else {
                state.getGraph().drainLocation(locationIdentity, store, StoreVisitor.NO_OP);
            }
        }

        protected List<BlockState> processLoopBody(Loop<Block> cLoop, BlockState initialState) {
            LoopBeginNode cLoopBegin = (LoopBeginNode) cLoop.getHeader().getBeginNode();
            // Only nested loops come through here; computeSummary enters the walker's own loop
            // directly.
            assert cLoopBegin != this.loopBegin;
            LoopSummary summary = getLoopState(cLoop);
            BlockState loopInit = new BlockState();
            // The inner summary is applied to a copy of the incoming state, so initialState is not
            // passed to mergeInto. Its values are put into the graph only when verification is
            // enabled.
            summary.mergeInto(this.copyState(initialState), loopInit, verifyEnabled ? cLoopBegin.graph() : null);
            ReentrantBlockIterator.LoopInfo<BlockState> loopInfo = ReentrantBlockIterator.processLoop(this, cLoop, loopInit);
            // The inner loop's exit states become the states after the nested loop for the outer
            // walk.
            return loopInfo.exitStates;
        }

        @Override
        protected List<BlockState> processLoop(Loop<Block> loop, BlockState initialState) {
            return this.processLoopBody(loop, initialState);
        }
        
        @Override
        protected BlockState cloneState(BlockState state) {
            return this.copyState(state);
        }
        
        @Override
        protected BlockState merge(Block merge, List<BlockState> states) {
            return this.mergeStates(merge, states);
        }
        
        @Override
        protected BlockState getInitialState() {
            return this.newState();
        }

        /**
         * Merges block states at one merge node; computeSummary also uses it at the loop header to
         * build the summary state.
         */
        private class MergeState extends MemoryStateMerger<BlockState> {
            private final AbstractMergeNode mergeNode;

            MergeState(BlockState initialState, AbstractMergeNode mergeNode) {
                super(initialState, LoopReadEliminator.this.providers);
                this.mergeNode = mergeNode;
            }

            @Override
            public void mergeBlock(BlockState state, StoreCacheCursor cursor, FixedNode killingStore) {
                assert false;
            }

            @Override
            public void mergeStates(List<BlockState> states) {
                // Keys come from the first state, or from the second once mergedKeys is non-empty.
                // A key absent from that state is not merged, and killed keys are skipped.
                BlockState state = states.get(this.mergedKeys.isEmpty() ? 0 : 1);
                state.getGraph().forEachKey(key -> {
                    if (killedKeys.contains(key)) {
                        return;
                    }
                    CachedStore cachedStoreValue = this.mergeValue(states, key, this.mergeNode);
                    this.initialState.getGraph().addStore(key, cachedStoreValue);
                });
            }
            
            @Override
            protected boolean canUniquePhis() {
                // Phis are uniqued only when verifying, which matches mergeInto receiving a graph
                // only in that case.
                return verifyEnabled;
            }

            @Override
            protected boolean shouldMergeSeparately(LocationIdentity locationIdentity) {
                // Locations are merged separately only at a loop header, and only for locations
                // the loop never kills.
                if (this.mergeNode instanceof LoopBeginNode) {
                    return !LoopStateWalker.this.isKilledBy(locationIdentity);
                }
                return false;
            }
        }
    }
}
