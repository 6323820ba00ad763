/*
 * Groups memory reads that share a base and an address derivation into packs at consecutive
 * offsets and turns those packs into vector load groups in a SimdGraph. eliminate walks the
 * dominator blocks of an entry block and records each block's reads and memory kills as Effect
 * objects. These are applied in order to a map from a class of matching reads to its members, and
 * cached per block so later calls can replay them. When a kill clobbers a class, that class is
 * sorted by offset and fed into packs, and packs touching the killed location are vectorized at
 * that point; whatever survives the walk is grouped and vectorized at the end. ReadPack.vectorize
 * splits each pack into lane-sized loads by minimizing a cost based on block frequencies.
 */
package com.oracle.graal.enterprise.cse;

import com.oracle.graal.enterprise.memory.GuardedAccess;
import com.oracle.graal.enterprise.simd2.ComponentNode;
import com.oracle.graal.enterprise.simd2.LoadGroupNode;
import com.oracle.graal.enterprise.simd2.SimdComponent;
import com.oracle.graal.enterprise.simd2.SimdGraph;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

import org.graalvm.collections.EconomicMap;
import org.graalvm.collections.Equivalence;
import org.graalvm.collections.MapCursor;
import org.graalvm.compiler.core.common.cfg.AbstractControlFlowGraph;
import org.graalvm.compiler.core.common.type.FloatStamp;
import org.graalvm.compiler.core.common.type.PrimitiveStamp;
import org.graalvm.compiler.core.common.type.Stamp;
import org.graalvm.compiler.debug.GraalError;
import org.graalvm.compiler.graph.Node;
import org.graalvm.compiler.nodes.FixedNode;
import org.graalvm.compiler.nodes.NodeView;
import org.graalvm.compiler.nodes.PiNode;
import org.graalvm.compiler.nodes.ValueNode;
import org.graalvm.compiler.nodes.cfg.Block;
import org.graalvm.compiler.nodes.memory.AddressableMemoryAccess;
import org.graalvm.compiler.nodes.memory.FloatingReadNode;
import org.graalvm.compiler.nodes.memory.GuardedMemoryAccess;
import org.graalvm.compiler.nodes.memory.MemoryKill;
import org.graalvm.compiler.nodes.memory.MemoryPhiNode;
import org.graalvm.compiler.nodes.memory.MultiMemoryKill;
import org.graalvm.compiler.nodes.memory.OnHeapMemoryAccess;
import org.graalvm.compiler.nodes.memory.ReadNode;
import org.graalvm.compiler.nodes.memory.SingleMemoryKill;
import org.graalvm.compiler.nodes.memory.VolatileReadNode;
import org.graalvm.compiler.nodes.memory.address.AddressNode;
import org.graalvm.compiler.nodes.memory.address.OffsetAddressNode;
import org.graalvm.word.LocationIdentity;

/**
 * State lasts across calls: the block effect cache survives between eliminate calls, while groups
 * is reset at the start of each call.
 */
class ReadElimination {
    private final BlockAnalysis cfg;
    /**
     * Per-block cache of the effects found on a block's first scan; a block present here is
     * replayed instead of rescanned. Entries are removed by the callback built in createCleanup.
     */
    private final EconomicMap<Block, LinkedList<Effect>> blockEffects = EconomicMap.create();
    private final int maxDepth;
    /**
     * Packs of the current eliminate call. It stays null until eliminate runs, so applyKill and
     * maybeGroup need eliminate to have set it. New packs are pushed to the front.
     */
    private LinkedList<ReadPack> groups = null;

    ReadElimination(BlockAnalysis cfg, int maxDepth) {
        this.cfg = cfg;
        this.maxDepth = maxDepth;
    }

    /**
     * One recorded step of a block that can be replayed against any map, so a cached block makes
     * the same map changes as a fresh scan.
     */
    public abstract class Effect {
        public abstract void apply(SimdGraph graph, EconomicMap<OffsetRead, ArrayList<OffsetRead>> map);
    }

    public class ReadEffect extends Effect {
        final private OffsetRead read;

        ReadEffect(OffsetRead read) {
            this.read = read;
        }

        @Override
        public void apply(SimdGraph graph, EconomicMap<OffsetRead, ArrayList<OffsetRead>> map) {
            putRead(map, read);
        }
    }

    public class KillEffect extends Effect {
        final private MemoryKill kill;
        final private List<LocationIdentity> killedLocations;

        /**
         * The killed locations are captured once here; a kill that is neither a single nor a multi
         * kill is rejected with an error.
         */
        KillEffect(MemoryKill kill) {
            this.kill = kill;
            if (kill instanceof SingleMemoryKill) {
                killedLocations = Collections.singletonList(((SingleMemoryKill) kill).getKilledLocationIdentity());
            } else if (kill instanceof MultiMemoryKill) {
                killedLocations = new ArrayList<>();
                Collections.addAll(killedLocations, ((MultiMemoryKill) kill).getKilledLocationIdentities());
            } else {
                throw GraalError.shouldNotReachHere();
            }
        }

        @Override
        public void apply(SimdGraph graph, EconomicMap<OffsetRead, ArrayList<OffsetRead>> map) {
            // Each location is handled as a separate kill, so a multi kill may flush classes and
            // vectorize packs several times in one apply.
            for (LocationIdentity locationIdentity : killedLocations) {
                applyKill(graph, map, kill, locationIdentity);
            }
        }
    }

    /**
     * The key is the first read of its class to arrive, and the list holds every member including
     * that first one; a later read that sameAs the key joins its list rather than adding a new
     * key.
     */
    private static void putRead(EconomicMap<OffsetRead, ArrayList<OffsetRead>> map, OffsetRead newRead) {
        if (!map.containsKey(newRead)) {
            map.put(newRead, new ArrayList<>());
        }
        ArrayList<OffsetRead> candidates = map.get(newRead);
        candidates.add(newRead);
    }

    /**
     * Flushes each class whose key location overlaps killLoc (a null killLoc matches all) and that
     * has at least one member the kill actually clobbers. A flushed class is sorted by offset and
     * grouped, then each pack touching killLoc is vectorized once. Example: int reads of one class
     * at offsets 8, 0 and 4 are sorted to 0, 4, 8 and form one pack with stride 4.
     */
    private void applyKill(SimdGraph graph, EconomicMap<OffsetRead, ArrayList<OffsetRead>> map, MemoryKill kill, LocationIdentity killLoc) {
        ArrayList<OffsetRead> removed = new ArrayList<>();
        ArrayList<ReadPack> removedPack = new ArrayList<>();
        MapCursor<OffsetRead, ArrayList<OffsetRead>> iter = map.getEntries();
        while (iter.advance()) {
            if (killLoc != null && !iter.getKey().getAccess().getLocationIdentity().overlaps(killLoc)) {
                continue;
            }
            // Set false as soon as one member is killed; reads whose own kill chain already
            // contains this kill do not count.
            boolean flush = true;
            for (OffsetRead read : iter.getValue()) {
                if (read.isKilledBy(kill)) {
                    flush = false;
                    break;
                }
            }
            if (!flush) {
                removed.add(iter.getKey());
                iter.getValue().sort(Comparator.naturalOrder());
                for (OffsetRead offsetRead : iter.getValue()) {
                    maybeGroup(offsetRead);
                }

                // All packs are scanned, not only those just filled, so packs formed by earlier
                // flushes that touch the location are vectorized here as well; removedPack stops a
                // pack from being vectorized twice when several flushed classes feed it.
                for (ReadPack readPack : groups) {
                    if (readPack.touches(killLoc) && !removedPack.contains(readPack)) {
                        readPack.vectorize(graph);
                        removedPack.add(readPack);
                    }
                }
            }
        }
        // Keys and packs are removed only after the cursor has finished iterating the map.
        for (OffsetRead offsetRead : removed) {
            map.removeKey(offsetRead);
        }
        for (ReadPack readPack : removedPack) {
            groups.remove(readPack);
        }
    }

    /**
     * Reads whose address does not decompose into an OffsetRead are dropped; otherwise the effect
     * is both cached and applied at once, so the map follows the block's order.
     */
    public void processAccess(Block block, LinkedList<Effect> effects, SimdGraph graph, EconomicMap<OffsetRead, ArrayList<OffsetRead>> map, AddressableMemoryAccess node) {
        OffsetRead read = OffsetRead.create(cfg, block, node);
        if (read != null) {
            ReadEffect effect = new ReadEffect(read);
            effects.add(effect);
            effect.apply(graph, map);
        }
    }

    /**
     * Resets the packs and builds a fresh map keyed by sameAs, then applies each block's effects.
     * Cached effects are replayed; other blocks are scanned, floating reads first and fixed nodes
     * second. After the walk every remaining class is grouped and all packs are vectorized.
     */
    public void eliminate(SimdGraph graph, Block entry) {
        groups = new LinkedList<>();
        EconomicMap<OffsetRead, ArrayList<OffsetRead>> map = EconomicMap.create(new OffsetReadEquivalence());
        for (Block block : cfg.dominatorsUpTo(entry, maxDepth)) {
            // Blocks the analysis reports as vectorizable are skipped entirely, so neither their
            // reads nor their kills touch the map.
            if (cfg.isVectorizableBlock(block)) {
                continue;
            }

            if (blockEffects.containsKey(block)) {
                for (Effect effect : blockEffects.get(block)) {
                    effect.apply(graph, map);
                }
                continue;
            }
            LinkedList<Effect> effects = new LinkedList<>();
            // Floating reads that must wait for a kill in this same block, keyed by that kill;
            // they are applied right after the kill during the fixed-node walk below.
            EconomicMap<MemoryKill, ArrayList<FloatingReadNode>> queue = EconomicMap.create();

            for (Node node : cfg.nodesIn(block)) {
                if (node instanceof FloatingReadNode) {
                    OffsetRead read = OffsetRead.create(cfg, block, (FloatingReadNode) node);
                    if (read != null) {
                        MemoryKill access = ((FloatingReadNode) node).getLastLocationAccess();
                        // A read whose last access is a fixed kill in this block is deferred until
                        // that kill is passed; if that kill is in another block, the read is
                        // applied at once.
                        if (access instanceof FixedNode) {
                            if (cfg.blockOf((FixedNode) access) == block) {
                                if (!queue.containsKey(access)) {
                                    queue.put(access, new ArrayList<>());
                                }
                                queue.get(access).add((FloatingReadNode) node);
                            } else {
                                processAccess(block, effects, graph, map, (FloatingReadNode) node);
                            }
                        } else if (access instanceof GuardedAccess) {
                            boolean check = false;
                            GuardedAccess asdf = null;
                            for (asdf = (GuardedAccess) access; asdf != null; asdf = (GuardedAccess) asdf.getPrevious()) {
                                if (asdf.getKill() instanceof FixedNode && cfg.blockOf((FixedNode) asdf.getKill()) != block) {
                                    check = true;
                                    break;
                                }
                                if (!(asdf.getPrevious() instanceof GuardedAccess)) {
                                    break;
                                }
                            }
                            // Otherwise the read waits on the chain's final previous access when
                            // that lies in this block, and is applied at once when it is null or
                            // lies elsewhere.
                            if (!check) {
                                if (asdf.getPrevious() != null && cfg.blockOf((Node) asdf.getPrevious()) == block) {
                                    if (!queue.containsKey(asdf.getPrevious())) {
                                        queue.put(asdf.getPrevious(), new ArrayList<>());
                                    }
                                    queue.get(asdf.getPrevious()).add((FloatingReadNode) node);
                                } else {
                                    processAccess(block, effects, graph, map, (FloatingReadNode) node);
                                }
                            } else {
                                processAccess(block, effects, graph, map, (FloatingReadNode) node);
                            }
                        } else if (access instanceof MemoryPhiNode) {
                            ReadEffect effect = new ReadEffect(read);
                            effect.apply(graph, map);
                            effects.add(effect);
                        }
                    }
                }
            }

            // Fixed nodes are visited in block order, and a volatile read counts only when the
            // SIMDVectorizationVolatileLoads option is on. A node that is both a read and a kill
            // is recorded as a read before its kill is applied.
            for (FixedNode node : block.getNodes()) {
                if (node instanceof ReadNode && (!(node instanceof VolatileReadNode) || SimdVectorizationPhase.VectorizationOptions.SIMDVectorizationVolatileLoads.getValue(node.graph().getOptions()))) {
                    processAccess(block, effects, graph, map, (ReadNode) node);
                }
                if (node instanceof MemoryKill) {
                    KillEffect killEffect = new KillEffect((MemoryKill) node);
                    killEffect.apply(graph, map);
                    effects.add(killEffect);
                    // Queued floating reads are applied after their kill, so that kill cannot
                    // flush them.
                    if (queue.containsKey((MemoryKill) node)) {
                        for (FloatingReadNode floatingReadNode : queue.get((MemoryKill) node)) {
                            OffsetRead read = OffsetRead.create(cfg, block, floatingReadNode);
                            if (read != null) {
                                ReadEffect effect = new ReadEffect(read);
                                effect.apply(graph, map);
                                effects.add(effect);
                            }
                        }
                    }
                }
            }
            // Caches the block's effects so later eliminate calls can replay them.
            blockEffects.put(block, effects);
        }

        // Classes never flushed by a kill are grouped here; each list is sorted by offset first,
        // since a pack only accepts the read at its next offset.
        for (ArrayList<OffsetRead> value : map.getValues()) {
            value.sort(Comparator.naturalOrder());
            for (OffsetRead offsetRead : value) {
                maybeGroup(offsetRead);
            }
        }
        commitGroups(graph);
    }

    /**
     * Makes the map's key equality sameAs rather than OffsetRead.equals, which checks fewer
     * conditions.
     */
    private static final class OffsetReadEquivalence extends Equivalence {

        public boolean equals(Object a, Object b) {
            assert a instanceof OffsetRead && b instanceof OffsetRead : "OffsetReadEquivalence can only compare OffsetRead objects";
            return ((OffsetRead) a).sameAs((OffsetRead) b);
        }

        /**
         * Hashes only what sameAs compares for every pair: the base and the derivation's base.
         * Reads that sameAs rejects can share a bucket but stay in separate entries.
         */
        public int hashCode(Object obj) {
            assert obj instanceof OffsetRead : "Only OffsetReadHashing is considered";
            return obj.hashCode();
        }
    }

    /**
     * A read whose address is an offset from a base, kept with the kills and memory phi input
     * blocks on its memory chain; these decide which reads may be packed together and which kills
     * clobber the read.
     */
    public static final class OffsetRead implements Comparable {
        AddressableMemoryAccess access;
        MemoryAddress derivation;
        ValueNode base;
        ArrayList<Block> phiBlocks;
        ArrayList<MemoryKill> kills;
        BlockAnalysis cfg;
        Block block;

        private OffsetRead(BlockAnalysis cfg, Block block, AddressableMemoryAccess access, ValueNode base, MemoryAddress derivation, ArrayList<Block> phiBlocks, ArrayList<MemoryKill> kills) {
            this.access = access;
            this.base = base;
            this.derivation = derivation;
            this.block = block;
            this.kills = kills;
            this.phiBlocks = phiBlocks;
            this.cfg = cfg;
        }

        /**
         * Returns null unless the address is an OffsetAddressNode that MemoryAddress.decompose
         * accepts. It follows the GuardedAccess chain from the last location access, collecting
         * each kill and the blocks of every memory phi's inputs, including a phi that ends the
         * chain.
         */
        static OffsetRead create(BlockAnalysis cfg, Block block, AddressableMemoryAccess access) {
            AddressNode address = access.getAddress();
            if (address instanceof OffsetAddressNode) {
                OffsetAddressNode offsetAddress = (OffsetAddressNode) address;
                MemoryAddress mem = MemoryAddress.decompose(offsetAddress);
                if (mem != null) {
                    ArrayList<MemoryKill> kills = new ArrayList<>();
                    ArrayList<Block> phiBlocks = new ArrayList<>();
                    MemoryKill chain = access.getLastLocationAccess();
                    while (chain instanceof GuardedAccess) {
                        GuardedAccess cc = (GuardedAccess) chain;
                        MemoryKill kill = cc.getKill();
                        kills.add(kill);
                        if (kill instanceof MemoryPhiNode) {
                            for (Node phiValue : ((MemoryPhiNode) kill).values()) {
                                phiBlocks.add(cfg.blockOf(phiValue));
                            }
                        }
                        chain = cc.getPrevious();
                    }
                    if (chain instanceof MemoryPhiNode) {
                        for (Node phiValue : ((MemoryPhiNode) chain).values()) {
                            phiBlocks.add(cfg.blockOf(phiValue));
                        }
                    }
                    return new OffsetRead(cfg, block, access, offsetAddress.getBase(), mem, phiBlocks, kills);
                }
            }
            return null;
        }

        public Stamp stamp(NodeView view) {
            return ((ValueNode) this.access).stamp(view);
        }

        public AddressableMemoryAccess getAccess() {
            return access;
        }

        public ValueNode getBase() {
            return this.base;
        }

        public long getOffset() {
            return this.derivation.getOffset();
        }

        MemoryAddress getDerivation() {
            return derivation;
        }

        /**
         * A kill already on this read's own chain does not kill it. Otherwise a single kill kills
         * when its location overlaps the read's location, and a multi kill when any of its
         * locations does; any other kind of kill never does.
         */
        public boolean isKilledBy(MemoryKill kill) {
            if (this.kills.contains(kill)) {
                return false;
            }
            if (kill instanceof SingleMemoryKill) {
                return this.access.getLocationIdentity().overlaps(((SingleMemoryKill) kill).getKilledLocationIdentity());
            } else if (kill instanceof MultiMemoryKill) {
                for (LocationIdentity identity : ((MultiMemoryKill) kill).getKilledLocationIdentities()) {
                    if (this.access.getLocationIdentity().overlaps(identity)) {
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * Only ReadNode and FloatingReadNode are supported and any other access raises an error,
         * so sameAs and tryAdd need reads of those kinds.
         */
        public OnHeapMemoryAccess.BarrierType getBarrierType() {
            if (this.access instanceof ReadNode) {
                return ((ReadNode) this.access).getBarrierType();
            }
            if (this.access instanceof FloatingReadNode) {
                return ((FloatingReadNode) this.access).getBarrierType();
            }
            throw GraalError.shouldNotReachHere("Unsupported read operation " + this.access.getClass());
        }

        /**
         * Two reads match only if all of these hold. When both are fixed reads that can null
         * check, they share the same state before. Each one's guard, if present, dominates the
         * other's block. Base node identity, barrier type, the ordered list of phi blocks and the
         * derivation also match.
         */
        public boolean sameAs(OffsetRead read) {
            if (this.access instanceof ReadNode && read.access instanceof ReadNode) {
                ReadNode a = (ReadNode) this.access;
                ReadNode b = (ReadNode) read.access;
                if (a.canNullCheck() && b.canNullCheck() && a.stateBefore() != b.stateBefore()) {
                    return false;
                }
            }

            if (this.access instanceof GuardedMemoryAccess && ((GuardedMemoryAccess) this.access).getGuard() != null
                    && !AbstractControlFlowGraph.dominates(cfg.blockOf(((GuardedMemoryAccess) this.access).getGuard().asNode()), cfg.blockOf(read.access.asNode()))) {
                return false;
            }
            if (read.access instanceof GuardedMemoryAccess && ((GuardedMemoryAccess) read.access).getGuard() != null
                    && !AbstractControlFlowGraph.dominates(cfg.blockOf(((GuardedMemoryAccess) read.access).getGuard().asNode()), cfg.blockOf(this.access.asNode()))) {
                return false;
            }
            return this.getBase() == read.getBase() && read.getBarrierType() == this.getBarrierType() && phiBlocks.equals(read.phiBlocks) && this.derivation.matches(read.derivation);
        }

        @Override
        public int hashCode() {
            return Objects.hash(this.getBase(), this.derivation.getBase());
        }

        @Override
        public boolean equals(Object other) {
            if (!(other instanceof OffsetRead)) {
                return false;
            }
            OffsetRead o = (OffsetRead) other;
            return this.getBase() == o.getBase() && this.derivation.matches(o.derivation);
        }

        /**
         * Orders by offset, ascending; for example offsets 4 and 12 compare as -1. The assertion
         * admits only reads that sameAs each other, which holds within one map class.
         */
        public int compareOffset(OffsetRead b) {
            assert sameAs(b) : "Comparison only supported between OffsetReads with the same derivation";
            if (this.derivation.getOffset() < b.derivation.getOffset()) {
                return -1;
            }
            if (this.derivation.getOffset() > b.derivation.getOffset()) {
                return 1;
            }
            return 0;
        }

        @Override
        public int compareTo(Object o) {
            return this.compareOffset((OffsetRead) o);
        }
    }

    /**
     * Only reads with a primitive stamp are packed. A read that no existing pack accepts starts a
     * new pack at the front of groups, so newer packs are tried first.
     */
    private void maybeGroup(OffsetRead node) {
        if (node.stamp(NodeView.DEFAULT) instanceof PrimitiveStamp) {
            if (!isInGroup(node)) {
                newGroup(node);
            }
        }
    }

    private boolean isInGroup(OffsetRead node) {
        for (ReadPack group : groups) {
            if (group.tryAdd(node)) {
                return true;
            }
        }
        return false;
    }

    private void newGroup(OffsetRead node) {
        ReadPack readPack = new ReadPack(node, cfg);
        groups.push(readPack);
    }

    private void commitGroups(SimdGraph graph) {
        for (ReadPack group : groups) {
            group.vectorize(graph);
        }
    }

    /**
     * A run of reads at consecutive offsets one element size apart, all sameAs the first read and
     * with stamps compatible with it.
     */
    private class ReadPack {
        private final ArrayList<OffsetRead> reads;
        private final BlockAnalysis cfg;
        private long nextOffset;
        private final long stride;

        /**
         * A null location touches any pack, since every pack holds at least one read.
         */
        private boolean touches(LocationIdentity killLoc) {
            for (OffsetRead read : reads) {
                if (killLoc == null || read.getAccess().getLocationIdentity().overlaps(killLoc)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Example: a read at offset 16 whose stamp has element size 4 gives stride 4 and
         * nextOffset 20.
         */
        ReadPack(OffsetRead node, BlockAnalysis cfg) {
            this.cfg = cfg;
            this.stride = cfg.provider.getElementSize(node.stamp(NodeView.DEFAULT));
            this.nextOffset = node.getOffset() + stride;
            this.reads = new ArrayList<>();
            this.reads.add(node);
        }

        /**
         * Accepts only the read at exactly nextOffset. In the constructor's example, offset 20 is
         * taken and nextOffset becomes 24, while a repeated 16 or a gap to 24 is refused. Stamps
         * are checked against the first read, not the last.
         */
        private boolean tryAdd(OffsetRead node) {
            assert stride > 0L;

            OffsetRead cur = reads.get(0);
            if (node.getOffset() > nextOffset) {
                return false;
            }
            if (node.getOffset() < nextOffset) {
                return false;
            }
            if (!cur.sameAs(node)) {
                return false;
            }
            if (!node.stamp(NodeView.DEFAULT).isCompatible(cur.stamp(NodeView.DEFAULT))) {
                return false;
            }
            reads.add(node);
            nextOffset += stride;
            return true;
        }

        private void vectorize(SimdGraph graph) {
            final int N = reads.size();
            // A pack of one read is left as it is.
            if (N == 1) {
                return;
            }
            Stamp stamp = reads.get(0).stamp(NodeView.DEFAULT);
            int maxLanes = cfg.provider.getVectorLength(stamp);
            // dominator[s][e] is the common dominator of the blocks of reads s to e, filled only
            // for windows of at most maxLanes reads. Each entry extends the one ending one read
            // earlier, e.g. dominator[0][2] is the common dominator of dominator[0][1] and read
            // 2's block.
            Block[][] dominator = new Block[N][N];
            for (int block = 0; block < N; block++) {
                Block blockAt = reads.get(block).block;
                for (int start = Math.max(0, block - maxLanes + 1); start < block; start++) {
                    dominator[start][block] = (Block) AbstractControlFlowGraph.commonDominatorTyped(dominator[start][block - 1], blockAt);
                }
                dominator[block][block] = blockAt;
            }

            // cost[i] is the cheapest frequency-weighted cost of loading the first i reads
            double[] cost = new double[N + 1];
            int[] splitPoint = new int[N + 1];
            cost[0] = 0.0;
            // For each prefix length i, every count from 1 to i is tried: the provider gives a
            // lane count, and one load placed at the window's common dominator is charged at that
            // block's relative frequency. The strict less-than keeps the smallest count on ties.
            // Example: three reads in one block of frequency 1.0, with each count returned
            // unchanged, give cost 1 for i = 1, 2 and 3 and splitPoint 0 at i = 3, so one load
            // covers all three.
            for (int i = 1; i <= N; i++) {
                cost[i] = Double.POSITIVE_INFINITY;
                for (int maxK = i - 1; maxK >= 0; maxK--) {
                    int lanes = cfg.provider.getElementSizeForCount(stamp, i - maxK);
                    if (lanes < 1) {
                        continue;
                    }
                    // The lane count must not exceed i or maxLanes, since start indexes cost and
                    // the window needs a dominator entry.
                    int start = i - lanes;
                    double after = cost[start] + dominator[start][i - 1].getRelativeFrequency();
                    if (after < cost[i]) {
                        cost[i] = after;
                        splitPoint[i] = start;
                    }
                }
            }

            // Follows the chosen splits backward from N, handling segments [start, block) from the
            // last one to the first.
            for (int block = N; block > 0; block = splitPoint[block]) {
                int start = splitPoint[block];
                // Collects the blocks of every read in the pack, not just this segment, for the
                // cleanup callback.
                List<Block> fr = new ArrayList<>();
                for (OffsetRead read : reads) {
                    fr.add(read.block);
                }

                // A single-read segment is skipped unless the read has a float stamp; a segment of
                // more than one read always becomes a load group.
                if (block - start > 1 || ((ValueNode) reads.get(0).getAccess().asNode()).stamp(NodeView.DEFAULT) instanceof FloatStamp) {
                    LoadGroupNode widenedRead = graph.add(createCleanup(fr));
                    for (int k = start; k < block; k++) {
                        OffsetRead read = reads.get(k);
                        AddressableMemoryAccess access = read.getAccess();

                        // Each read becomes a one-lane component. Guards of PiNodes on its
                        // derivation chain are attached to the group, and the component map then
                        // sends the original access to that component.
                        LoadComponent component = new LoadComponent(1, access, read.getBase(), read.getDerivation());
                        SimdComponent load = graph.add(new ComponentNode(component, Collections.emptyList(), null));

                        widenedRead.addComponent(load);
                        for (ValueNode node : read.derivation.getChain()) {
                            if (node instanceof PiNode) {
                                PiNode n = (PiNode) node;
                                if (n.getGuard() != null) {
                                    widenedRead.addGuard(n.getGuard());
                                }
                            }
                        }
                        graph.getComponentMap().set((Node) access, load);
                    }
                }
            }
        }
    }

    /**
     * The callback, when run, drops the cached effects of the given blocks, so a later eliminate
     * scans them afresh instead of replaying them.
     */
    public LoadGroupNode createCleanup(Iterable<Block> blocks) {
        return new LoadGroupNode(g -> {
            for (Block b : blocks) {
                blockEffects.removeKey(b);
            }
        });
    }
}
