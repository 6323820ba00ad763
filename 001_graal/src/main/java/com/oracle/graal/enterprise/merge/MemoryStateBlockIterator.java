/*
 * Provides a ReentrantBlockIterator closure that walks the fixed nodes of each block in order and
 * turns them into store and kill callbacks on a MemoryState. Writes to a single location with a
 * type-compatible base and offset are offered to the subclass through handleWrite. Every node that
 * was not handled that way is reported through onKill: for the location it accesses, for each
 * location it kills, and for any() if it is control or state. The node is then passed to onNode.
 * Subclasses supply onStore and handleWrite and may hook into block entry and exit.
 */
package com.oracle.graal.enterprise.merge;

import org.graalvm.compiler.nodes.FixedNode;
import org.graalvm.compiler.nodes.cfg.Block;
import org.graalvm.compiler.nodes.memory.MemoryAccess;
import org.graalvm.compiler.nodes.memory.MultiMemoryKill;
import org.graalvm.compiler.nodes.memory.SingleMemoryKill;
import org.graalvm.compiler.nodes.memory.WriteNode;
import org.graalvm.compiler.nodes.spi.CoreProviders;
import org.graalvm.compiler.phases.graph.ReentrantBlockIterator;
import org.graalvm.word.LocationIdentity;

import com.oracle.graal.enterprise.readproxy.ReadProxyUtil;

public abstract class MemoryStateBlockIterator<T extends MemoryStateMerger.MemoryState> extends ReentrantBlockIterator.BlockIteratorClosure<T>{

    /**
     * Supplies the meta access used by the type-compatibility check on writes.
     */
    final CoreProviders providers;

    public MemoryStateBlockIterator(CoreProviders providers) {
        this.providers = providers;
    }

    /**
     * The state is updated in place and the same object is returned, so processBlock hands the
     * mutated state back to the iterator.
     */
    protected T visitBlock(Block block, T state) {
        enterBlock(state, block);
        for (FixedNode n : block.getNodes()) {
            visitNode(n, state);
        }
        exitBlock(state, block);
        return state;
    }

    protected void enterBlock(T state, Block block) {
    }

    protected void exitBlock(T state, Block block) {
    }

    public final void visitNode(FixedNode node, T state) {
        boolean handled = false;
        if (node instanceof WriteNode) {
            WriteNode write = (WriteNode)node;
            if (write.getLocationIdentity().isSingle()) {
                StoreCache.StoreKey key = ReadProxyUtil.accessOf(write);
                StoreCache.CachedStore value = state.getValue(key);
                if (ReadProxyUtil.isTypeCompatible(key.base, key.offset, write, providers.getMetaAccess())) {
                    // When a cached store exists for the same key but with a different barrier,
                    // onStore gets the key first, so the subclass can deal with the old entry
                    // before handleWrite sees the new write.
                    if (value != null && !ReadProxyUtil.isSameBarrier(write, value)) {
                        onStore(state, write.getLocationIdentity(), key, node);
                    }
                    handled = handleWrite(state, write, key);
                }
            }
        }
        // Writes that were rejected or not consumed fall through here and are treated like any
        // other memory node.
        if (!handled) {
            if (node instanceof MemoryAccess) {
                onKill(state, ((MemoryAccess)node).getLocationIdentity(), node);
            }
            if (node instanceof SingleMemoryKill) {
                onKill(state, ((SingleMemoryKill)node).getKilledLocationIdentity(), node);
            } else if (node instanceof MultiMemoryKill) {
                LocationIdentity[] identities = ((MultiMemoryKill)node).getKilledLocationIdentities();
                for (LocationIdentity identity : identities) {
                    onKill(state, identity, node);
                }
            }
            // Control or state nodes act as kills of every location.
            if (ReadProxyUtil.isControlOrState(node)) {
                onKill(state, LocationIdentity.any(), node);
            }
            onNode(state, node);
        }
    }

    /**
     * Forwards to onStore with a null key, which is how onStore tells a kill apart from a store to
     * a known key.
     */
    protected void onKill(T state, LocationIdentity any, FixedNode node) {
        onStore(state, any, null, node);
    }
    protected abstract void onStore(T state, LocationIdentity any, StoreCache.StoreKey node, FixedNode node2);
    /**
     * Returns true when the write was consumed; false sends the write down the kill path in
     * visitNode.
     */
    protected abstract boolean handleWrite(T state, WriteNode node, StoreCache.StoreKey key);
    protected void onNode(T state, FixedNode node) {

    }

    @Override
    protected T processBlock(Block b, T currentState) {
        return visitBlock(b, currentState);
    }
}
