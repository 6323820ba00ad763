/*
 * Computes the memory state at a control-flow merge from the states of its predecessors, each a
 * StoreCache whose store keys are grouped into one stack per location. A run first gathers every
 * location identity across predecessors and walks each location's stacks from the newest key down,
 * popping keys that all predecessors share. At the first disagreement, the remaining heads go to
 * each predecessor's summary cursor, which fills killedKeys and killedLocations. Locations picked
 * by shouldMergeSeparately also accept keys that predecessor 0 lacks and record them in
 * mergedKeys, so mergeValue can later join them through a phi that starts from a default constant.
 * Subclasses then process each block and merge the states into initialState, and an instance runs
 * only once because finished stays set.
 */
package com.oracle.graal.enterprise.merge;

import java.util.ArrayList;
import java.util.List;

import org.graalvm.collections.EconomicSet;
import org.graalvm.collections.Equivalence;
import org.graalvm.compiler.core.common.type.AbstractPointerStamp;
import org.graalvm.compiler.core.common.type.Stamp;
import org.graalvm.compiler.nodes.AbstractMergeNode;
import org.graalvm.compiler.nodes.ConstantNode;
import org.graalvm.compiler.nodes.FixedNode;
import org.graalvm.compiler.nodes.NodeView;
import org.graalvm.compiler.nodes.StructuredGraph;
import org.graalvm.compiler.nodes.ValueNode;
import org.graalvm.compiler.nodes.ValuePhiNode;
import org.graalvm.compiler.nodes.spi.CoreProviders;
import org.graalvm.word.LocationIdentity;

public abstract class MemoryStateMerger<State extends MemoryStateMerger.MemoryState> {

    /**
     * View of one predecessor's memory state: keys are grouped into one IdentityStack per
     * LocationIdentity, whose reverse iterator yields the newest key first, and each key maps to a
     * CachedStore.
     */
    public interface MemoryState {

        /**
         * Returns a summary cursor over the stores of this state.
         */
        StoreCache.StoreCacheCursor getSummary();

        IdentityStack getLocationStack(LocationIdentity identity);

        Iterable<LocationIdentity> getLocations();

        StoreCache.CachedStore getValue(StoreCache.StoreKey key);

        Iterable<StoreCache.StoreKey> getKeys();

        boolean containsKey(StoreCache.StoreKey key);

        /**
         * Tests that every key of this state is also in other, not the reverse; a state with no
         * keys yields true.
         */
        default boolean containsAllKeys(MemoryState other) {
            for (StoreCache.StoreKey key : getKeys()) {
                if (!other.containsKey(key)) {
                    return false;
                }
            }
            return true;
        }

        StoreCache getGraph();
    }

    /**
     * Implements MemoryState by delegating each query to a single StoreCache; the no-argument
     * constructor starts from an empty cache.
     */
    public static class MemoryStateWrapper implements MemoryState {

        protected final StoreCache cache;

        public MemoryStateWrapper(StoreCache cache) {
            super();
            this.cache = cache;
        }

        public MemoryStateWrapper() {
            this.cache = new StoreCache();
        }

        public Iterable<StoreCache.StoreKey> getKeys() {
            return cache.getKeys();
        }

        public boolean containsKey(StoreCache.StoreKey key) {
            return cache.containsStore(key);
        }

        public StoreCache.CachedStore getValue(StoreCache.StoreKey key) {
            return cache.getValue(key);
        }

        public Iterable<LocationIdentity> getLocations() {
            return cache.getIdentities();
        }

        @Override
        public StoreCache.StoreCacheCursor getSummary() {
            return cache.newCursor();
        }

        @Override
        public IdentityStack getLocationStack(LocationIdentity identity) {
            return cache.getStores(identity);
        }

        @Override
        public String toString() {
            return cache.toString();
        }

        @Override
        public StoreCache getGraph() {
            return cache;
        }

    }

    /**
     * Only used by defaultConstant, to build the null constant for pointer stamps.
     */
    private final CoreProviders providers;

    /**
     * Filled while locations are collected and read during mergeBlock and mergeStates; reset
     * clears them when the run ends, and collectLocations asserts they start empty.
     */
    protected final EconomicSet<StoreCache.StoreKey> killedKeys = EconomicSet.create(
                    Equivalence.DEFAULT);
    protected final EconomicSet<LocationIdentity> killedLocations = EconomicSet.create(
                    Equivalence.DEFAULT);
    /**
     * Keys that predecessors 1 to n-1 share for a separately merged location but that predecessor
     * 0 lacks at its head or holds differently. mergeValue starts such keys from a default
     * constant and tags the result with the merge node; reset never clears this list.
     */
    protected final IdentityStack mergedKeys = IdentityStack.create();

    /**
     * One summary cursor per predecessor, at the same index as its state in the list given to run;
     * collectLocations fills it, and addKilled and processEach read it.
     */
    protected final List<StoreCache.StoreCacheCursor> blockInfos = new ArrayList<>();

    /**
     * Also the result: getMergedState and the merge entry points return this object once the run
     * is done.
     */
    protected final State initialState;

    /**
     * Allows a single run: run asserts it is false and getMergedState asserts it is true.
     */
    private boolean finished = false;

    public MemoryStateMerger(State startState, CoreProviders providers) {
        this.initialState = startState;
        this.providers = providers;
    }

    public State getMergedState() {
        assert finished;
        return initialState;
    }

    /**
     * Merge part that is specific to this {@link MemoryState}.
     */
    public abstract void mergeBlock(State blockState, StoreCache.StoreCacheCursor summary, FixedNode other);

    public abstract void mergeStates(List<State> states);

    /**
     * Returns whether the given location is merged by
     * {@link #mergeSpecialLocation(List, LocationIdentity)} instead of
     * {@link #mergeLocation(List, LocationIdentity)}.
     */
    protected boolean shouldMergeSeparately(LocationIdentity locationIdentity) {
        // Never merge any location separately.
        return false;
    }

    /**
     * When true, mergeValue adds phis with addOrUnique; when false, it only reuses an existing
     * duplicate and otherwise returns the new phi without adding it.
     */
    protected boolean canUniquePhis() {
        return true;
    }

    /**
     * The entry points choose which stages run executes (processing blocks with their fixed nodes,
     * merging states, or both); location collection always comes first.
     */
    public State mergeWithNodes(List<State> states, List<FixedNode> nodes) {
        run(states, nodes, true, true);
        return initialState;
    }

    public void processWithNodes(List<State> states, List<FixedNode> nodes) {
        run(states, nodes, true, false);
    }

    public State mergeStatesOnly(List<State> states) {
        run(states, null, false, true);
        return initialState;
    }

    /**
     * Joins the cached values of key across all predecessors at merge. Example: values v, v, v
     * keep v with no phi, and v, w give a ValuePhiNode of v and w. For a key in mergedKeys, the
     * first input is a default constant with predecessor 1's barrier instead of predecessor 0's
     * value, so a phi is always built and at least two states are needed.
     */
    public StoreCache.CachedStore mergeValue(List<State> states, StoreCache.StoreKey key,
                    AbstractMergeNode merge) {

        // Merge the values of the cached keys.
        boolean unmergedKey = mergedKeys.contains(key);

        // Initialize last with the value of the first state.
        StoreCache.CachedStore last = states.get(0).getValue(key);
        boolean trivialMerge = true;
        if (unmergedKey) {
            StoreCache.CachedStore second = states.get(1).getValue(key);
            // Since the store is unmerged, we create a default last.
            last = new StoreCache.CachedStore(defaultConstant(second.value, merge.graph()),
                            second.barrier);
            trivialMerge = false;
        }
        // For a key in mergedKeys this is the default constant, and trivialMerge is already false,
        // so the loop below only checks assertions for it.
        ValueNode firstValue = last.value;
        assert firstValue != null : "invariant";
        for (int i = 1; i < states.size(); i++) {
            StoreCache.CachedStore other = states.get(i).getValue(key);
            assert other != null : "invariant";
            ValueNode otherVal = other.value;
            // Every predecessor's store must pass matches against the first one; only the values
            // may differ.
            assert last.matches(other) : "invariant";
            if (trivialMerge && otherVal != firstValue) {
                trivialMerge = false;
            }
        }
        if (!trivialMerge) {
            ValueNode[] values = new ValueNode[states.size()];
            values[0] = last.value;
            for (int i = 1; i < states.size(); i++) {
                StoreCache.CachedStore other = states.get(i).getValue(key);
                assert other != null;
                values[i] = other.value;
            }
            // The phi takes the unrestricted form of the first value's stamp, so it is not
            // narrowed to that one input.
            ValuePhiNode phi = new ValuePhiNode(
                            firstValue.stamp(NodeView.DEFAULT).unrestricted(), merge, values);
            if (canUniquePhis()) {
                phi = merge.graph().addOrUnique(phi);
            } else {
                ValuePhiNode dup = (ValuePhiNode) merge.graph().findDuplicate(phi);
                if (dup != null) {
                    phi = dup;
                }
            }
            // Only results for keys in mergedKeys carry the merge node; all others pass null.
            return new StoreCache.CachedStore(phi, last.barrier, unmergedKey ? merge : null);
        }
        return new StoreCache.CachedStore(last.value, last.barrier,
                        unmergedKey ? merge : null);
    }

    /**
     * Builds a zero value of the same shape as val in graph g: the stamp's null constant for
     * pointer stamps, otherwise the default constant for val's stack kind.
     */
    private ConstantNode defaultConstant(ValueNode val, StructuredGraph g) {
        Stamp stamp = val.stamp(NodeView.DEFAULT);
        final ConstantNode defVal;
        if (stamp instanceof AbstractPointerStamp) {
            defVal = ConstantNode.forConstant(stamp,
                            ((AbstractPointerStamp) stamp).nullConstant(),
                            providers.getMetaAccess(), g);
        } else {
            defVal = ConstantNode.defaultForKind(val.getStackKind(), g);
        }
        return defVal;
    }

    /**
     * The stages run in a fixed order: collectLocations must fill blockInfos and the killed sets
     * before processEach reads them, and reset clears the killed sets only after mergeStates and
     * verify have run.
     */
    private void run(List<State> states, List<FixedNode> nodes, boolean processBlocks, boolean merge) {
        assert !finished;

        collectLocations(states);

        if (processBlocks) {
            processEach(states, nodes);
        }
        if (merge) {
            mergeStates(states);
            verify(states);
        }
        reset();
        finished = true;
    }

    /**
     * Clears only the killed sets; mergedKeys, blockInfos and finished keep their contents, so
     * calling this does not allow another run.
     */
    public void reset() {
        killedKeys.clear();
        killedLocations.clear();
    }

    /**
     * Pairs state i with blockInfos.get(i) and, when nodes is given, with nodes.get(i), so all
     * lists must have the same length and order.
     */
    protected void processEach(List<State> states, List<FixedNode> nodes) {
        for (int i = 0; i < states.size(); i++) {
            mergeBlock(states.get(i), blockInfos.get(i), nodes == null ? null : nodes.get(i));
        }
    }

    /**
     * Collect all {@link StoreCache.StoreKey}s for each {@link LocationIdentity} in all
     * predecessors.
     */
    private List<StoreCache.StoreCacheCursor> collectLocations(List<State> states) {
        assert killedKeys.isEmpty() && killedLocations.isEmpty() && blockInfos.isEmpty();

        // Union over all predecessors; a location that some predecessor lacks is still visited and
        // is then handled through the null check in initIterators.
        EconomicSet<LocationIdentity> locations = EconomicSet.create(Equivalence.DEFAULT);
        for (State state : states) {
            locations.addAll(state.getLocations());
            blockInfos.add(state.getSummary());
        }

        for (LocationIdentity identity : locations) {
            if (shouldMergeSeparately(identity)) {
                mergeSpecialLocation(states, identity);
            } else {
                mergeLocation(states, identity);
            }
        }

        return blockInfos;
    }

    /**
     * Checks if all predecessors share a common {@link StoreCache.StoreKey} and returns it.
     */
    private StoreCache.StoreKey findCommonKey(List<State> states, IdentityStack.ReverseIterator[] iterators, int fromIdx) {
        // Returns the head key of iterators[fromIdx] only if every later iterator has the same key
        // at its head with a matching store; an exhausted iterator or any mismatch gives null.
        // Iterators before fromIdx are ignored, which lets mergeSpecialLocation leave predecessor
        // 0 out.
        IdentityStack.ReverseIterator it = iterators[fromIdx];
        if (!it.hasNext()) {
            return null;
        }
        StoreCache.StoreKey key = it.peek();
        StoreCache.CachedStore last = states.get(fromIdx).getValue(key);
        assert key != null && last != null;
        for (int otherIdx = fromIdx + 1; otherIdx < iterators.length; otherIdx++) {
            IdentityStack.ReverseIterator otherIt = iterators[otherIdx];
            if (otherIt.hasNext() && key.equals(otherIt.peek())) {
                StoreCache.CachedStore other = states.get(otherIdx).getValue(key);
                if (last.matches(other)) {
                    continue;
                }
            }
            return null;
        }
        return key;
    }

    /**
     * Creates one reverse iterator per predecessor's stack for the location, starting at the
     * newest key. Returns true if some predecessor has no stack; predecessor 0 may lack one for a
     * separately merged location, and then its slot stays null without setting the flag.
     */
    private boolean initIterators(List<State> states, LocationIdentity locationIdentity,
                    IdentityStack.ReverseIterator[] iterators) {
        boolean atLeastOneNull = false;
        for (int i = 0; i < states.size(); i++) {
            IdentityStack stack = states.get(i).getLocationStack(locationIdentity);
            if (stack != null) {
                iterators[i] = stack.reverseIterator();
            } else if (shouldMergeSeparately(locationIdentity) && i == 0) {
                iterators[0] = null;
            } else {
                atLeastOneNull = true;
            }
        }
        return atLeastOneNull;
    }

    /**
     * Example: stacks [k1,k2] and [k1,k2] pop k2 and then k1 and kill nothing, while [k1,k2] and
     * [k1,k3] stop at once, so addKilled hands k2 and k3 to their predecessors' cursors.
     */
    private void mergeLocation(List<State> states, LocationIdentity locationIdentity) {
        IdentityStack.ReverseIterator[] iterators = new IdentityStack.ReverseIterator[states.size()];

        if (initIterators(states, locationIdentity, iterators)) {
            addKilled(states, iterators);
            return;
        }

        // Check if there is a common key until the heads disagree.
        StoreCache.StoreKey key = findCommonKey(states, iterators, 0);
        while (key != null) {
            // Pop at all iterators
            for (IdentityStack.ReverseIterator it : iterators) {
                it.pop();
            }
            key = findCommonKey(states, iterators, 0);
        }
        addKilled(states, iterators);
    }

    /**
     * Merges a location for which {@link #shouldMergeSeparately(LocationIdentity)} returns
     * {@code true}. Unlike {@link #mergeLocation(List, LocationIdentity)}, keys that all other
     * predecessors share but that are not at the head of the first state are recorded in
     * {@link #mergedKeys}, so that their values can be merged by
     * {@link #mergeValue(List, StoreCache.StoreKey, AbstractMergeNode)}.
     */
    private void mergeSpecialLocation(List<State> states, LocationIdentity locationIdentity) {
        assert shouldMergeSeparately(locationIdentity);

        IdentityStack.ReverseIterator[] iterators = new IdentityStack.ReverseIterator[states.size()];

        if (initIterators(states, locationIdentity, iterators)) {
            addKilled(states, iterators);
            return;
        }

        // Predecessor 0 is left out of this search, so a key that all the others share continues
        // the walk even when predecessor 0 lacks it.
        StoreCache.StoreKey key = findCommonKey(states, iterators, 1);
        while (key != null) {
            IdentityStack.ReverseIterator lastIt = iterators[0];
            boolean alreadySeen = true;
            // Predecessor 0 has no stack, is exhausted, or shows another key: the key is recorded
            // for mergeValue, and only the other iterators are popped, so predecessor 0 keeps its
            // place.
            if (lastIt == null || !lastIt.hasNext() || !key.equals(lastIt.peek())) {
                alreadySeen = false;
                // the first state does not have this key at its head
                mergedKeys.add(key);
            } else {
                StoreCache.CachedStore first = states.get(0).getValue(key);
                assert first != null;

                StoreCache.CachedStore second = states.get(1).getValue(key);
                if (!first.matches(second)) {
                    // the key's value is actually different here, stop
                    break;
                }
                // If predecessor 0's store already carries a merge node, every other predecessor
                // must hold an equal store; otherwise the key is recorded as merged, all iterators
                // move past it, and the remaining heads are killed.
                if (first.hasMergeNode()) {
                    for (int i = 1; i < states.size(); i++) {
                        if (!states.get(i).getValue(key).equals(first)) {
                            releaseOthers(iterators, lastIt, false);
                            mergedKeys.add(key);
                            addKilled(states, iterators);
                            return;
                        }
                    }
                }
                // Sanity check: the key is common to all states, including the first one.
                assert !alreadySeen || findCommonKey(states, iterators, 0) != null;
            }
            // When alreadySeen is false, every iterator except predecessor 0's is popped; when it
            // is true, all of them are popped.
            releaseOthers(iterators, lastIt, !alreadySeen);
            key = findCommonKey(states, iterators, 1);
        }
        addKilled(states, iterators);
    }

    /**
     * With tryLast true, lastIt is skipped; a null predecessor-0 slot only arrives here with
     * tryLast true, where it equals lastIt and is not popped.
     */
    private static void releaseOthers(IdentityStack.ReverseIterator[] iterators, IdentityStack.ReverseIterator lastIt,
                    boolean tryLast) {
        for (IdentityStack.ReverseIterator it : iterators) {
            if (tryLast && it == lastIt) {
                continue;
            }
            it.pop();
        }
    }

    /**
     * For each predecessor whose iterator still has a key, passes that head key to the
     * predecessor's summary cursor together with the adders for killedKeys and killedLocations;
     * null or exhausted iterators add nothing.
     */
    private void addKilled(List<State> states, IdentityStack.ReverseIterator[] iterators) {
        for (int i = 0; i < states.size(); i++) {
            IdentityStack.ReverseIterator it = iterators[i];
            if (it != null && it.hasNext()) {
                StoreCache.StoreKey lastKey = it.peek();
                StoreCache.StoreCacheCursor blockInfo = blockInfos.get(i);

                blockInfo.visit(lastKey, killedKeys::add, killedLocations::add);
            }
        }
    }

    public IdentityStack getMergedKeys() {
        return mergedKeys;
    }

    /**
     * Checks only through assertions and always returns true: every key left in initialState must
     * exist in each predecessor, except that keys in mergedKeys may be missing from predecessor 0.
     */
    public boolean verify(List<State> states) {

        MemoryState firstState = states.get(0);
        if (mergedKeys.isEmpty()) {
            assert initialState.containsAllKeys(firstState);
        } else {
            for (StoreCache.StoreKey key : initialState.getKeys()) {
                assert firstState.containsKey(key) || mergedKeys.contains(key);
            }
        }

        for (int i = 1; i < states.size(); i++) {
            assert initialState.containsAllKeys(states.get(i));
        }

        return true;
    }

}
