/*
 * Caches pending stores keyed by location identity, base and offset, and keeps a per-identity
 * IdentityStack of keys that fixes the order in which stores are visited and drained. values maps
 * each key to its CachedStore, while storesByLocation groups the keys by identity. verify checks
 * that both structures stay consistent: every stacked key has a value, no stack is empty, and
 * every value key has a stacked key with the same address node. StoreCacheCursor records, per
 * identity, how far along the stack a caller has visited, so that prefix can later be listed or
 * drained with drainLocation.
 */
package com.oracle.graal.enterprise.merge;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.graalvm.collections.EconomicMap;
import org.graalvm.collections.Equivalence;
import org.graalvm.collections.MapCursor;
import org.graalvm.compiler.nodes.AbstractMergeNode;
import org.graalvm.compiler.nodes.ValueNode;
import org.graalvm.compiler.nodes.memory.OnHeapMemoryAccess;
import org.graalvm.compiler.nodes.memory.WriteNode;
import org.graalvm.compiler.nodes.memory.address.AddressNode;
import org.graalvm.compiler.nodes.memory.address.IndexAddressNode;
import org.graalvm.compiler.nodes.memory.address.OffsetAddressNode;
import org.graalvm.word.LocationIdentity;

import com.oracle.graal.enterprise.readproxy.ReadProxyUtil;

public final class StoreCache {

    /**
     * Holds the cached store for each key; key equality ignores the address node.
     */
    private final EconomicMap<StoreKey, CachedStore> values;
    /**
     * Lists the keys for each identity; removeStore and drainLocation delete a stack once it would
     * be empty.
     */
    private final EconomicMap<LocationIdentity, IdentityStack> storesByLocation;

    @FunctionalInterface
    public interface StoreVisitor {
        /**
         * Callback that does nothing, for callers that only want the removal done by drain.
         */
        StoreVisitor NO_OP = (key, store) -> {};
        void apply(StoreKey key, CachedStore cachedStore);
    }

    public StoreCache() {
        values = EconomicMap.create();
        storesByLocation = EconomicMap.create();
    }

    /**
     * Each stack goes through IdentityStack.copy(). The StoreKey and CachedStore objects, whose
     * fields are final, are shared with the source cache.
     */
    private StoreCache(StoreCache from) {
        values = EconomicMap.create();
        MapCursor<StoreKey, CachedStore> copyFrom = from.values.getEntries();
        while (copyFrom.advance()) {
            values.put(copyFrom.getKey(), copyFrom.getValue());
        }
        storesByLocation = EconomicMap.create();
        MapCursor<LocationIdentity, IdentityStack> locCopyFrom = from.storesByLocation.getEntries();
        while(locCopyFrom.advance()) {
            storesByLocation.put(locCopyFrom.getKey(), locCopyFrom.getValue().copy());
        }
    }

    public StoreCache copy() {
        return new StoreCache(this);
    }

    public CachedStore getValue(StoreKey key) {
        return values.get(key);
    }

    public IdentityStack getStores(LocationIdentity identity) {
        return storesByLocation.get(identity);
    }

    public MapCursor<StoreKey, CachedStore> getEntries() {
        return values.getEntries();
    }

    public Iterable<StoreKey> getKeys() {
        return values.getKeys();
    }

    public Iterable<LocationIdentity> getIdentities() {
        return storesByLocation.getKeys();
    }

    public boolean containsStore(StoreKey key) {
        return values.containsKey(key);
    }

    public boolean containsIdentity(LocationIdentity identity) {
        return storesByLocation.containsKey(identity);
    }

    public boolean isNotEmpty() {
        return !isEmpty();
    }

    /**
     * Only values is checked; by the invariant in verify, the stacks are empty exactly when values
     * is.
     */
    public boolean isEmpty() {
        return values.isEmpty();
    }

    /**
     * Visits identity by identity in stack order; getValue is non-null for each stacked key by the
     * invariant.
     */
    public void forEach(StoreVisitor apply) {
        MapCursor<LocationIdentity, IdentityStack> cursor = storesByLocation.getEntries();
        while (cursor.advance()) {
            for (StoreKey key : cursor.getValue()) {
                apply.apply(key, getValue(key));
            }
        }
    }

    public void addStore(StoreKey key, CachedStore store) {
        // A key that is already stacked is removed and added again, so it moves to the position a
        // fresh add takes instead of appearing twice.
        IdentityStack existingValues = storesByLocation.get(key.identity);
        if (existingValues == null) {
            IdentityStack newStack = IdentityStack.create();
            newStack.add(key);
            storesByLocation.put(key.identity, newStack);
        } else {
            existingValues.remove(key);
            existingValues.add(key);
        }
        // An equal key may be built on another address node; dropping it first makes the map
        // hold the stacked key, whose address verify compares.
        values.removeKey(key);
        values.put(key, store);
        assert verify();
    }

    public void addWrite(StoreKey key, ValueNode actualValue, WriteNode node) {
        addStore(key, new CachedStore(actualValue, node));
    }

    /**
     * The stack is not touched, so the key must already be cached; otherwise verify's address
     * check finds no stack. The barrier of the existing store is kept.
     */
    public void replaceStore(StoreKey key, ValueNode actualValue, CachedStore existingStore) {
        values.put(key, new CachedStore(actualValue, existingStore.barrier));
        assert verify();
    }

    public void forEachKey(Consumer<StoreKey> forEach) {
        MapCursor<LocationIdentity, IdentityStack> cursor = storesByLocation.getEntries();
        while (cursor.advance()) {
            for (StoreKey key : cursor.getValue()) {
                forEach.accept(key);
            }
        }
    }

    /**
     * Each stacked key is handed to the visitor and its value removed, leaving both maps empty.
     */
    public void drain(StoreVisitor visitor) {
        MapCursor<LocationIdentity, IdentityStack> cursor = storesByLocation.getEntries();
        while (cursor.advance()) {
            for (StoreKey key : cursor.getValue()) {
                CachedStore store = getValue(key);
                assert (store != null);
                visitor.apply(key, store);
                values.removeKey(key);
            }
        }
        assert values.isEmpty();
        storesByLocation.clear();
        values.clear();
        assert verify();
    }

    /**
     * Does nothing for an unknown key. A stack that becomes empty is removed so that no empty
     * stack remains.
     */
    public void removeStore(StoreKey key) {
        if (containsStore(key)) {
            // entries needs to be non null iff (value != null)
            IdentityStack entries = storesByLocation.get(key.identity);
            entries.remove(key);
            if (entries.isEmpty()) {
                storesByLocation.removeKey(key.identity);
            }
            values.removeKey(key);
        }
        assert verify();
    }

    public void drainLocation(LocationIdentity identity, StoreKey key, StoreVisitor visitor) {
        // Visits keys in stack order up to and including key, removing each value. Example: stack
        // [k1, k2, k3] with key k2 visits k1 and k2, then calls removeUpTo(1). If key is the last
        // entry or is not stacked, the whole stack is drained and the mapping removed.
        IdentityStack entries = storesByLocation.get(identity);
        if (entries != null) {
            int i = 0;
            for (StoreKey current : entries) {
                CachedStore store = getValue(current);
                assert (store != null);
                visitor.apply(current, store);
                values.removeKey(current);

                if (i == entries.size() - 1) {
                    // visited entire chain, optimize and remove the mapping.
                    storesByLocation.removeKey(identity);
                } else {
                    if (current.equals(key)) {
                        entries.removeUpTo(i);
                        break;
                    }
                }
                i++;
            }
        }
        assert verify();
    }

    /**
     * Pairs the value a store would write with its barrier type; a non-null merge node marks the
     * store as conditional, shown as "cond" in toString.
     */
    public static class CachedStore {
        public final ValueNode value;
        public final OnHeapMemoryAccess.BarrierType barrier;
        public final AbstractMergeNode mergeNode;

        public CachedStore(ValueNode value, WriteNode key) {
            this(value, key.getBarrierType(), null);
        }

        public CachedStore(ValueNode value, OnHeapMemoryAccess.BarrierType barrier) {
            this(value, barrier, null);
        }

        public CachedStore(ValueNode value, OnHeapMemoryAccess.BarrierType barrier, AbstractMergeNode mergeNode) {
            this.value = value;
            this.barrier = barrier;
            this.mergeNode = mergeNode;
        }

        @Override
        public int hashCode() {
            // mergeNode is left out of the hash, which stays consistent because equals is stricter
            // than the hash.
            return barrier.hashCode() + 31 * value.hashCode();
        }
        @Override
        public boolean equals(Object obj) {
            if (obj instanceof CachedStore) {
                CachedStore other = (CachedStore) obj;
                return value.equals(other.value) && barrier.equals(other.barrier) && mergeNode == other.mergeNode;
            }
            return false;
        }

        /**
         * Looser than equals: compatible stamps and the same barrier are enough, and the merge
         * node is ignored.
         */
        public boolean matches(CachedStore value) {
            return ReadProxyUtil.isStampCompatible(this.value, value.value) && this.barrier == value.barrier;
        }

        public boolean hasMergeNode() {
            return mergeNode != null;
        }
    }

    /**
     * Identifies a store by identity, base and offset. The address node is kept only for the
     * address check in verify.
     */
    public static class StoreKey {
        public final ValueNode base;
        public final LocationIdentity identity;
        public final ValueNode offset;
        public final AddressNode address;

        public StoreKey(AddressNode address, LocationIdentity identity) {
            this.address = address;
            this.base = address.getBase();
            this.offset = getOffsetOrIndex(address);
            this.identity = identity;
        }

        /**
         * An offset address contributes its offset, and an index address its index; any other kind
         * of address fails the assert.
         */
        private static ValueNode getOffsetOrIndex(AddressNode address) {
            if (address instanceof OffsetAddressNode) {
                return ((OffsetAddressNode)address).getOffset();
            } else {
                assert address instanceof IndexAddressNode;
                return address.getIndex();
            }
        }
        @Override
        public int hashCode() {
            return 23 * (31 * (31 + (identity == null ? 0 : identity.hashCode())) + (base == null ? 0 : base.hashCode())) + (offset == null ? 0 : offset.hashCode());
        }
        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof StoreKey)) {
                return false;
            }
            StoreKey other = (StoreKey) obj;
            // Base and offset are compared by reference, so equal keys must be built on the very
            // same nodes.
            return identity.equals(other.identity) && base == other.base && offset == other.offset;
        }

        @Override
        public String toString() {
            return base + ":" + identity;
        }

        public LocationIdentity getIdentity() {
            return identity;
        }
    }

    public StoreCacheCursor newCursor() {
        return new StoreCacheCursor();
    }

    /**
     * visited maps each identity to the highest stack index marked so far.
     */
    public class StoreCacheCursor {
        public StoreCache getCache() {
            return StoreCache.this;
        }

        EconomicMap<LocationIdentity, Integer> visited = EconomicMap.create(Equivalence.DEFAULT);

        public boolean markVisited(StoreKey key) {
            return visit(key, null, null);
        }

        /**
         * Searches the stack from the last recorded index. A match further along, or any match on
         * the first visit, passes entries startIndex..i to valueVisitor, records i and returns
         * true. Example: on stack [a, b, c], visit(b) passes a and b; a later visit(c) passes b
         * and c. Returns false when the key is not cached, when it matches exactly at the recorded
         * index, or when it lies before that index.
         */
        public boolean visit(StoreKey key, Consumer<StoreKey> valueVisitor, Consumer<LocationIdentity> identityVisitor) {
            if (containsStore(key)) {
                IdentityStack entries = storesByLocation.get(key.identity);
                assert entries != null;
                Integer lastIdx = visited.get(key.identity);
                int startIndex = lastIdx == null ? 0 : lastIdx;
                for (int i = startIndex; i < entries.size(); i++) {
                    if (entries.get(i).equals(key)) {
                        if (lastIdx == null || i != startIndex) {
                            if (valueVisitor != null) {
                                for (int j = startIndex; j <= i; j++) {
                                    valueVisitor.accept(entries.get(j));
                                }
                            }
                            // The identity is reported only once its top entry has been reached.
                            if (identityVisitor != null && i == entries.size() - 1) {
                                identityVisitor.accept(key.identity);
                            }
                            visited.put(key.identity, i);
                            return true;
                        }
                        break;
                    }
                }
            }
            return false;
        }

        /**
         * Replays every key from index 0 up to the recorded index for each identity.
         */
        public void forEachVisited(Consumer<StoreKey> apply) {
            MapCursor<LocationIdentity, Integer> cursor = visited.getEntries();
            while (cursor.advance()) {
                IdentityStack entries = StoreCache.this.getStores(cursor.getKey());
                assert entries != null;
                int idx = cursor.getValue();
                for (int i = 0; i <= idx; i++) {
                    StoreKey visitedKey = entries.get(i);
                    apply.accept(visitedKey);
                }
            }
        }

        public void drainVisited(StoreVisitor store) {
            MapCursor<LocationIdentity, Integer> cursor = visited.getEntries();
            while (cursor.advance()) {
                // Drains each identity up to and including its highest visited key.
                StoreKey last = StoreCache.this.getStores(cursor.getKey()).get(cursor.getValue());
                StoreCache.this.drainLocation(last.identity, last, store);
            }
        }

        /**
         * Gives one key per identity: the furthest visited one.
         */
        public List<StoreKey> getVisited() {
            List<StoreKey> result = new ArrayList<>();
            MapCursor<LocationIdentity, Integer> cursor = visited.getEntries();
            while (cursor.advance()) {
                IdentityStack entries = StoreCache.this.getStores(cursor.getKey());
                result.add(entries.get(cursor.getValue()));
            }
            return result;
        }

        public boolean isVisitedEmpty() {
            return visited.isEmpty();
        }

        @Override
        public String toString() {
            StringBuilder result = new StringBuilder();
            MapCursor<LocationIdentity, Integer> cursor = visited.getEntries();
            while (cursor.advance()) {
                IdentityStack entries = StoreCache.this.getStores(cursor.getKey());
                boolean first = true;
                for (int i = 0; i <= cursor.getValue(); i++) {
                    if (!first) {
                        result.append(", ");
                    } else {
                        first = false;
                    }
                    StoreKey visitedKey = entries.get(i);
                    result.append(visitedKey);
                }
            }
            return result.toString();

        }
    }

    /**
     * All checks are asserts and the method always returns true, so it is called inside assert.
     */
    public boolean verify() {
        MapCursor<StoreKey, CachedStore> cursor = values.getEntries();
        while (cursor.advance()) {
            StoreKey key =  cursor.getKey();
            assert hasSameAddress(key);
        }
        for (IdentityStack s : storesByLocation.getValues()) {
            assert !s.isEmpty();
            for (StoreKey k : s) {
                assert containsStore(k);
            }
        }
        return true;
    }

    /**
     * Compares address nodes with equals, which StoreKey.equals does not do, so a value key built
     * on another address node is caught.
     */
    private boolean hasSameAddress(StoreKey key) {
        assert storesByLocation.containsKey(key.identity);
        for (StoreKey other : storesByLocation.get(key.identity)) {
            if (other.address.equals(key.address)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        boolean first = true;
        MapCursor<StoreCache.StoreKey, CachedStore> iter = getEntries();
        while (iter.advance()) {
            if (!first) {
                builder.append(", ");
            }
            first = false;

            StoreKey key = iter.getKey();
            CachedStore store = iter.getValue();
            // Constant offsets are printed as long numbers, and other offsets as nodes.
            builder.append(store.hasMergeNode() ? "cond ":"").append(key.base).append(" at ").
                    append(key.offset.asJavaConstant() != null ? (Object) key.offset.asJavaConstant().asLong() : key.offset).append(": ").append(store.value);
        }
        return builder.toString();
    }
}
