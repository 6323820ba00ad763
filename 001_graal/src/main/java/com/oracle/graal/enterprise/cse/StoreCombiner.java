/*
 * Combines scalar stores to adjacent addresses into SIMD store groups of a SimdGraph. scanRegion
 * visits blocks dominated by a start block, then its postdominators, skipping vectorizable loop
 * blocks. processBlock turns each block's eligible writes into Access objects that addAccess feeds
 * into the open Pack, while memory kills and state splits flush it. Pack.emit sorts a pack by
 * offset and builds groups from adjacent runs. Each block's accesses and flush points are recorded
 * in blockPacks, so a later scan can replay them while every node is still alive.
 */
package com.oracle.graal.enterprise.cse;

import com.oracle.graal.enterprise.memory.ExtraInputsNode;
import com.oracle.graal.enterprise.matching.Match;
import com.oracle.graal.enterprise.matching.Pattern;
import com.oracle.graal.enterprise.matching.Replacement;
import com.oracle.graal.enterprise.simd2.ComponentNode;
import com.oracle.graal.enterprise.simd2.GroupMergeNode;
import com.oracle.graal.enterprise.simd2.SimdGraph;
import com.oracle.graal.enterprise.simd2.SimdGroup;
import com.oracle.graal.enterprise.simd2.SimdStoreGroup;
import com.oracle.graal.enterprise.simd2.UnmatchedSimdGroup;
import com.oracle.graal.enterprise.vectorcore.VectorCostModel;
import com.oracle.graal.enterprise.vectorplugins.VectorStamp;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.graalvm.compiler.core.common.cfg.BlockMap;
import org.graalvm.compiler.core.common.type.Stamp;
import org.graalvm.compiler.debug.GraalError;
import org.graalvm.compiler.graph.Node;
import org.graalvm.compiler.graph.NodeClass;
import org.graalvm.compiler.nodes.NodeView;
import org.graalvm.compiler.nodes.StateSplit;
import org.graalvm.compiler.nodes.ValueNode;
import org.graalvm.compiler.nodes.cfg.Block;
import org.graalvm.compiler.nodes.memory.FixedAccessNode;
import org.graalvm.compiler.nodes.memory.FloatingAccessNode;
import org.graalvm.compiler.nodes.memory.MemoryKill;
import org.graalvm.compiler.nodes.memory.VolatileWriteNode;
import org.graalvm.compiler.nodes.memory.WriteNode;
import org.graalvm.compiler.nodes.memory.address.AddressNode;
import org.graalvm.compiler.nodes.memory.address.OffsetAddressNode;

class StoreCombiner {
	
	private final BlockAnalysis analysis;
	private final VectorCostModel provider;
	
	/**
	 * Per block, the accesses in the order they were fed to packs, with a null entry wherever a
	 * non-empty pack was flushed; a null record makes the block be scanned afresh.
	 */
	private final BlockMap<ArrayList<Access>> blockPacks;
	
	/**
	 * The list being recorded for the block in progress; processBlock sets it to null while
	 * replaying so flushPack adds no markers.
	 */
	private ArrayList<Access> blockAccesses;
	/**
	 * The pack being filled, or null when none is open; processBlock's final flush closes it
	 * before the next block.
	 */
	private Pack pack;
	
	/**
	 * Bound handed to both dominatedUpTo and postdominatorsUpTo.
	 */
	private final int depthLimit;
	
	StoreCombiner(BlockAnalysis analysis, int depthLimit) {
		this.analysis = analysis;
		this.provider = analysis.provider;
		this.blockPacks = new BlockMap<>(analysis.cfg);
		this.depthLimit = depthLimit;
	}
	
	/**
	 * One scalar store: its node, the base of its offset address, the stored value and its
	 * decomposed location. A location offset of 16 with displacement 8 gives getOffset 24. index
	 * is the position at which the access joined its pack, -1 until then.
	 */
	static final class Access {
		FixedAccessNode node;
		ValueNode base;
		ValueNode value;
		public MemoryAddress location;
		public long displacement;
		public int index;
		
		private Access(FixedAccessNode node, ValueNode base, ValueNode value, MemoryAddress location, long displacement) {
			this.node = node;
			this.base = base;
			this.value = value;
			this.location = location;
			this.displacement = displacement;
			this.index = -1;
		}
		
		public FixedAccessNode getNode() {
			return node;
		}
		
		public ValueNode getBase() {
			return base;
		}
		
		public ValueNode getValue() {
			return value;
		}

		public long getOffset() {
			return location.getOffset() + displacement;
		}
		
		public int getIndex() {
			return index;
		}
		
		public void setIndex(int index) {
			this.index = index;
		}

		boolean isAllAlive() {
			return node.isAlive() && base.isAlive() && value.isAlive();
		}
		
		/**
		 * Accesses pair only when they use the very same base node and their locations match.
		 */
		public boolean canPairWith(Access other) {
			return this.getBase() == other.getBase() && this.location.matches(other.location);
		}

		/**
		 * Returns null for vector-valued writes, for addresses that are not offset addresses, and
		 * when the offset address cannot be decomposed.
		 */
		public static Access fromWrite(WriteNode node) {
			AddressNode address = node.getAddress();
			
			if(node.value().stamp(NodeView.DEFAULT) instanceof VectorStamp) {
				return null;
			}
			
			if (address instanceof OffsetAddressNode) {
				OffsetAddressNode offsetNode = (OffsetAddressNode) address;
				MemoryAddress memory = MemoryAddress.decompose(offsetNode);
				if (memory != null) {
					return new Access(node, offsetNode.getBase(), node.value(), memory, 0);
				}
			}
			return null;
		}

		// one access per stored value, only when at least one value is not a constant
		public static Access[] fromMultiAccess(ExtraInputsNode multi) {
			AddressNode address = multi.getAddress();
			if (address instanceof OffsetAddressNode) {
				OffsetAddressNode offsetNode = (OffsetAddressNode) address;
				MemoryAddress memory = MemoryAddress.decompose(offsetNode);
				if (memory != null) {
					boolean allConstant = true;
					for (ValueNode value : multi.getExtraInputs()) {
						if (!value.isConstant()) {
							allConstant = false;
							break;
						}
					}
					if (!allConstant) {
						// All accesses share the multi node and its address; they differ only by
						// stored value and by the displacement at the same position in getOffsets.
						Access[] accesses = new Access[multi.getExtraInputs().size()];
						for (int i = 0; i < accesses.length; i++) {
							accesses[i] = new Access(multi, offsetNode.getBase(), multi.getExtraInputs().get(i), memory, multi.getOffsets()[i]);
						}
						return accesses;
					}
				}
			}
			return null;
		}
	}
	
	private void processBlock(SimdGraph graph, Block block) {
		// replay the accesses recorded for this block if all of them are still alive
		if (blockPacks.get(block) != null) {
			blockAccesses = null;
			// Liveness of every recorded access is checked before replay starts, so a partly dead
			// record is never half replayed.
			boolean match = true;
			for (Access access : blockPacks.get(block)) {
				if (access != null) {
					match = match && access.isAllAlive();
				}
			}
			if (match) {
				for (Access access : blockPacks.get(block)) {
					// A null entry repeats a flush at the same point as the original scan.
					if (access == null) {
						flushPack(graph, block);
					} else {
						addAccess(graph, block, access);
					}
				}
				flushPack(graph, block);
				return;
			} else {
				// Clearing the record forces the fresh scan below, which records the block anew.
				blockPacks.put(block, null);
			}
		}
		blockAccesses = new ArrayList<>();
		blockPacks.put(block, blockAccesses);
		for (Node node : block.getNodes()) {
			if (!node.isAlive()) {
				continue;
			}
			// Volatile writes take part only when the SIMDVectorizationVolatileWrites option is
			// on. A write whose value stamp is not primitive, or whose address does not decompose,
			// ends the open pack.
			if (node instanceof WriteNode && !(node instanceof VolatileWriteNode && !SimdVectorizationPhase.VectorizationOptions.SIMDVectorizationVolatileWrites.getValue(node.graph().getOptions()))) {
				Access access = analysis.isPrimitiveStamp(((WriteNode) node).value().stamp(NodeView.DEFAULT)) ? Access.fromWrite((WriteNode) node) : null;
				if (access != null) {
					blockAccesses.add(access);
					addAccess(graph, block, access);
				} else {
					flushPack(graph, block);
				}
			} else if (node instanceof ExtraInputsNode) {
				Access[] accesses = Access.fromMultiAccess((ExtraInputsNode) node);
				if (accesses != null) {
					for (Access access : accesses) {
						blockAccesses.add(access);
						addAccess(graph, block, access);
					}
				} else {
					flushPack(graph, block);
				}
			} else if (node instanceof MemoryKill || node instanceof StateSplit) {
				flushPack(graph, block);
			}
		}
		flushPack(graph, block);
	}
	
	/**
	 * Dominated blocks are processed first, then postdominators; visited keeps a block reached by
	 * both walks from being processed twice.
	 */
	public void scanRegion(SimdGraph graph, Block block) {
		BitSet visited = new BitSet();
		for (Block b : analysis.dominatedUpTo(block, depthLimit)) {
			if (!analysis.isVectorizableBlock(b) && !visited.get(b.getId())) {
				visited.set(b.getId());
				processBlock(graph, b);
			}
		}
		for (Block b : analysis.postdominatorsUpTo(block, depthLimit)) {
			if (!analysis.isVectorizableBlock(b) && !visited.get(b.getId())) {
				visited.set(b.getId());
				processBlock(graph, b);
			}
		}
	}
	
	/**
	 * Emits the open pack, if any, and appends a null marker when a record is being kept.
	 */
	private void flushPack(SimdGraph graph, Block block) {
		if (pack != null) {
			if (blockAccesses != null) {
				blockAccesses.add(null);
			}
			pack.emit(graph, block);
		}
		pack = null;
	}

	/**
	 * Values whose stamp is not primitive are dropped without ending the pack. When the access
	 * cannot join the open pack, that pack is emitted and a new one starts with this access.
	 */
	private void addAccess(SimdGraph graph, Block block, Access access) {
		Stamp stamp = access.getValue().stamp(NodeView.DEFAULT);
		if (analysis.isPrimitiveStamp(stamp)) {
			if (pack == null || !pack.tryAdd(access)) {
				if (pack != null) {
					pack.emit(graph, block);
				}
				startPack(access);
			}
		}
	}
	
	private void startPack(Access access) {
		pack = new Pack(access);
	}
	
	/**
	 * Placeholder pattern labelling store matches; like the load pattern, it cannot match nodes
	 * and offers no replacement.
	 */
	private static final Pattern<?> storeKind = new Pattern<Match>(Match.class) {
		@Override public Match matchComponent(Node node, VectorCostModel costModel) {throw GraalError.shouldNotReachHere();}
		@Override public Replacement matchGroup(List<? extends Match> components, VectorCostModel costModel) {return null;}
		private NodeClass<?>[] nodeClasses = new NodeClass<?>[]{};
		@Override public NodeClass<?>[] getNodeClasses() {return nodeClasses;}
		@Override public String toString() {return "STORE";}
	};
	
	/**
	 * Accesses gathered for combining, all sharing base and location with the first one.
	 */
	private class Pack {
		
		private final Access first;
		private final long elementSize;
		private final int maxGroupSize;
		
		private ArrayList<Access> accesses;
		
		/**
		 * Element size and maximal group length come from the cost model for the first value's
		 * stamp. The list stays null until a second access joins, so a pack of one emits nothing.
		 */
		Pack(Access first) {
			this.first = first;
			this.first.setIndex(0);
			this.elementSize = provider.getElementSize(first.getValue().stamp(NodeView.DEFAULT));
			this.maxGroupSize = provider.getVectorLength(first.getValue().stamp(NodeView.DEFAULT));
		}
		
		private boolean tryAdd(Access other) {
			// Rejects accesses with another base or location, or an incompatible stamp, and
			// rejects everything when the cost model allows only one element per vector.
			if (!first.canPairWith(other)) {
				return false;
			}
			
			if(!other.getValue().stamp(NodeView.DEFAULT).isCompatible(first.getValue().stamp(NodeView.DEFAULT))) {
				return false;
			}
			
			if (maxGroupSize == 1) {
				return false;
			}
			
			if (accesses == null) {
				accesses = new ArrayList<>();
				accesses.add(first);
			}
			// A different store node writing the same offset with an overlapping location identity
			// cannot join. Nothing can join once a member is the last location access of a
			// floating access whose location overlaps the member's, or of any floating access when
			// the member writes any location.
			for (Access access : accesses) {
				if (access.getNode() != other.getNode() && access.getOffset() == other.getOffset()) {
					if (access.getNode().getLocationIdentity().overlaps(other.getNode().getLocationIdentity())) {
						return false;
					}
				}
				
				for (Node usage : access.getNode().usages()) {
					if (usage instanceof FloatingAccessNode) {
						if (access.getNode().getLocationIdentity().isAny() || ((FloatingAccessNode) usage).getLocationIdentity().overlaps(access.getNode().getLocationIdentity())) {
							if (((FloatingAccessNode) usage).getLastLocationAccess() == access.getNode()) {
								return false;
							}
						}
					}
				}
			}
			
			// index records the join order, which follows the block's node order, and is later
			// used to find the earliest and latest store.
			other.setIndex(accesses.size());
			accesses.add(other);
			return true;
		}
		
		// sorts the accesses by offset and turns runs of adjacent stores into store groups
		public void emit(SimdGraph graph, Block block) {
			if (accesses == null || accesses.size() <= 1) {
				return;
			}
			
			accesses.sort(Comparator.comparingLong(Access::getOffset));
			
			// groupStart is the first access of the current run, and toInspect is compared with
			// its predecessor. groupDepth counts the run up to and including toInspect when it is
			// adjacent. A run closes when adjacency breaks, it exceeds maxGroupSize, or the last
			// access is reached. Example with element size 4 and offsets 0, 4, 8, 20: at toInspect
			// 3 the gap closes a run of depth 3. If the cost model then returns 2, offsets 0 and 4
			// form a group and offset 8 starts the next run.
			int groupStart = 0;
			
			int toInspect = 1;
			while (toInspect < accesses.size()) {
				int groupDepth = toInspect - groupStart;
				boolean adjacent = accesses.get(toInspect - 1).getOffset() + elementSize == accesses.get(toInspect).getOffset();
				if (adjacent) {
					groupDepth++;
				}
				if (!adjacent || groupDepth > maxGroupSize || toInspect == accesses.size() - 1) {
					
					if (groupDepth > 1) {
						// The cost model decides how many of the run's accesses form one group; a
						// result of 1 or less builds nothing.
						int groupSize = provider.getElementSizeForCount(first.getValue().stamp(NodeView.DEFAULT), groupDepth);
						if (groupSize > 1) {
							ArrayList<Access> group = new ArrayList<>(groupSize);
							Access minAccess = accesses.get(groupStart);
							Access maxAccess = minAccess;
							group.add(minAccess);
							UnmatchedSimdGroup unmatched = graph.add(new UnmatchedSimdGroup());
							unmatched.addComponent(graph.getOrCreateComponent(minAccess.getValue()));
							// multiNode becomes true when the group's offset order differs from
							// its join order, and then the unmatched group is wrapped in a
							// GroupMergeNode. minAccess and maxAccess end up as the earliest and
							// latest store by join order.
							boolean multiNode = false;
							for (int i = 1; i < groupSize; i++) {
								Access access = accesses.get(i + groupStart);
								group.add(access);
								if (access.getIndex() < minAccess.getIndex()) {
									minAccess = access;
								}
								if (access.getIndex() > maxAccess.getIndex()) {
									maxAccess = access;
								}
								multiNode = multiNode || access.getIndex() < group.get(i - 1).getIndex();
								unmatched.addComponent(graph.getOrCreateComponent(access.getValue()));
							}
							SimdGroup inputGroup = unmatched;
							if (multiNode) {
								GroupMergeNode merge = graph.add(new GroupMergeNode(unmatched.getComponents()));
								merge.getInputs().add(inputGroup);
								inputGroup = merge;
							}
							// Stores from a multi-value node use only the first access's
							// displacement as the group offset, while other stores use their full
							// offset. The callback, when invoked, clears this block's record so
							// the next processBlock scans it again.
							SimdStoreGroup storeGroup = graph.add(new SimdStoreGroup(inputGroup, group.get(0).getNode() instanceof ExtraInputsNode ? group.get(0).displacement : group.get(0).getOffset(), a -> {
								blockPacks.put(block, null);
							}));
							// Each store gets its own component under the placeholder store
							// pattern. firstIndex and lastIndex are the positions of the earliest
							// and latest store: for offsets 0 and 4 with join indices 1 and 0,
							// firstIndex is 1 and lastIndex is 0.
							for (Access access : group) {
								Match match = new Match(storeKind, 1, Collections.singletonList(access.getValue()), Collections.singletonList(access.getNode()));
								ComponentNode component = graph.add(new ComponentNode(match, Collections.singletonList(graph.getOrCreateComponent(access.getValue())), null));
								if (access == minAccess) {
									storeGroup.setFirstIndex(storeGroup.getComponents().size());
								}
								if (access == maxAccess) {
									storeGroup.setLastIndex(storeGroup.getComponents().size());
								}
								storeGroup.addComponent(component);
							}
						}
						// Scanning resumes right after the accesses just grouped, and the run's
						// leftovers start the next run.
						groupStart += groupSize;
						toInspect = groupStart;
					} else {
						// A single access cannot form a group, so the run restarts at the access
						// that broke it.
						groupStart = toInspect;
					}
				}
				
				toInspect++;
			}
		}
	}
}
