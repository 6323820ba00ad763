/*
 * Gathers per-block facts over a scheduled control-flow graph for the store-combining pass. The
 * constructor marks each loop's blocks as vectorizable when the vectorization analysis accepts the
 * loop. It marks them as blocked when the loop holds a node that no supported pattern matches, and
 * a block may carry both marks. Afterwards the object answers queries: which block holds a node
 * (including nodes that recordBlock mapped after the graph was built), dominators, dominated
 * blocks and postdominators of a block, the nodes of a block, and stamps and element sizes of SIMD
 * components.
 */
package com.oracle.graal.enterprise.cse;

import com.oracle.graal.enterprise.vectorization.VectorizationAnalysis;
import com.oracle.graal.enterprise.matching.Pattern;
import com.oracle.graal.enterprise.simd2.ComponentNode;
import com.oracle.graal.enterprise.simd2.InputWrapperNode;
import com.oracle.graal.enterprise.simd2.SimdComponent;
import com.oracle.graal.enterprise.simd2.SimdGroup;
import com.oracle.graal.enterprise.vectorcore.VectorCostModel;

import java.util.Arrays;
import java.util.BitSet;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedList;

import org.graalvm.collections.EconomicMap;
import org.graalvm.collections.EconomicSet;
import org.graalvm.collections.MapCursor;
import org.graalvm.compiler.core.common.type.PrimitiveStamp;
import org.graalvm.compiler.core.common.type.Stamp;
import org.graalvm.compiler.graph.Node;
import org.graalvm.compiler.nodes.AbstractEndNode;
import org.graalvm.compiler.nodes.AbstractMergeNode;
import org.graalvm.compiler.nodes.BeginNode;
import org.graalvm.compiler.nodes.ControlSplitNode;
import org.graalvm.compiler.nodes.NodeView;
import org.graalvm.compiler.nodes.PhiNode;
import org.graalvm.compiler.nodes.ReturnNode;
import org.graalvm.compiler.nodes.StateSplit;
import org.graalvm.compiler.nodes.StructuredGraph;
import org.graalvm.compiler.nodes.ValueNode;
import org.graalvm.compiler.nodes.cfg.Block;
import org.graalvm.compiler.nodes.cfg.ControlFlowGraph;
import org.graalvm.compiler.nodes.loop.LoopEx;
import org.graalvm.compiler.nodes.spi.CoreProviders;

public class BlockAnalysis {
	
	VectorCostModel provider;
	ControlFlowGraph cfg;
	StructuredGraph.ScheduleResult schedule;

	/**
	 * Blocks for nodes created after the control-flow graph, filled by recordBlock; blockOf and
	 * nodesIn consult it.
	 */
	EconomicMap<Node, Block> nodeBlocks;

	/**
	 * Bit per block id, set for each block of a loop that VectorizationAnalysis.analyze accepts.
	 */
	BitSet vectorizableBlocks;
	/**
	 * Bit per block id, set for each block of a loop containing a node no supported pattern
	 * matches.
	 */
	BitSet blockedBlocks;

	public BlockAnalysis(VectorCostModel provider, ControlFlowGraph cfg, StructuredGraph.ScheduleResult schedule, CoreProviders providers) {
		this.provider = provider;
		this.cfg = cfg;
		this.schedule = schedule;
		nodeBlocks = EconomicMap.create();
		vectorizableBlocks = new BitSet();
		blockedBlocks = new BitSet();
		
		for (LoopEx loopEx : providers.getLoopsDataProvider().getLoopsData(cfg.graph).loops()) {
			if (VectorizationAnalysis.analyze(loopEx, true, providers) != null) {
				for (Block block : loopEx.loop().getBlocks()) {
					vectorizableBlocks.set(block.getId());
				}
			}

			// a loop containing any node that no supported pattern matches is blocked
			boolean hasUnsupportedNode = false;

			search: for (Block block : loopEx.loop().getBlocks()) {
				for (Node node : block.getNodes()) {
					// Side-effect-free state splits and pure control-flow nodes need no pattern,
					// so they never block a loop.
					if (node instanceof StateSplit && !((StateSplit) node).hasSideEffect()) {
						continue;
					} else if (node instanceof AbstractMergeNode) {
						continue;
					} else if (node instanceof AbstractEndNode) {
						continue;
					} else if (node instanceof ControlSplitNode) {
						continue;
					} else if (node instanceof ReturnNode) {
						continue;
					} else if (node instanceof BeginNode) {
						continue;
					}
					boolean ok = false;
					// A node is supported once any pattern of the cost model accepts its node
					// class; the first unsupported node ends the scan of the whole loop.
					for (Pattern<?> pattern : provider.getSupportedOps()) {
						if (pattern.matchesNodeClass(node)) {
							ok = true;
							break;
						}
					}

					if (!ok) {
						hasUnsupportedNode = true;
						break search;
					}
				}
			}

			if (hasUnsupportedNode) {
				for (Block block : loopEx.loop().getBlocks()) {
					blockedBlocks.set(block.getId());
				}
			}
		}
	}
	
	public VectorCostModel getProvider() {
		return provider;
	}
	
	/**
	 * True only when the cost model can vectorize the stamp and the stamp is also a
	 * PrimitiveStamp.
	 */
	public boolean isPrimitiveStamp(Stamp stamp) {
		if (provider.isVectorizable(stamp)) {
			return stamp instanceof PrimitiveStamp;
		} else {
			return false;
		}
	}

	public void recordBlock(Node node, Block block) {
		nodeBlocks.put(node, block);
	}

	/**
	 * Nodes the control-flow graph reports as new are looked up in the recorded map, which gives
	 * null if recordBlock never saw them. Older nodes come from the control-flow graph, with a phi
	 * placed in the block of its merge.
	 */
	public Block blockOf(Node node) {
		if (cfg.getNodeToBlock().isNew(node)) {
			return nodeBlocks.get(node);
		} else {
			Node target = node;
			if (target instanceof PhiNode) {
				target = ((PhiNode) target).merge();
			}
			return cfg.blockFor(target);
		}
	}

	public boolean isVectorizableBlock(Block block) {
		return vectorizableBlocks.get(block.getId());
	}

	/**
	 * Restricted means vectorizable, blocked or both.
	 */
	public boolean isRestrictedBlock(Block block) {
		return vectorizableBlocks.get(block.getId()) || blockedBlocks.get(block.getId());
	}
	
	public Iterable<Block> dominators(Block block) {
		return dominatorsUpTo(block, Integer.MAX_VALUE);
	}

	/**
	 * Walks the dominator chain upward from block, pushing onto a stack so iteration runs from the
	 * outermost dominator down to block itself. The post-decrement lets limit + 1 blocks through:
	 * with limit 1 the result is the immediate dominator followed by block.
	 */
	public Iterable<Block> dominatorsUpTo(Block block, int limit) {
		Deque<Block> stack = new LinkedList<>();
		Block current = block;
		int remaining = limit;
		do {
			stack.push(current);
			current = current.getDominator();
		} while (current != null && remaining-- > 0);
		return new Iterable<Block>() {
			@Override public Iterator<Block> iterator() {
				return stack.iterator();
			}
		};
	}
	
	public Iterable<Block> dominated(Block block) {
		return dominatedUpTo(block, Integer.MAX_VALUE);
	}
	
	/**
	 * Breadth-first search from block's successors, where pending is consumed at its head and
	 * extended at its tail. A candidate is kept when its ancestor at block's dominator depth is
	 * block itself, and only kept candidates have their successors explored. block comes first,
	 * and the size test lets the result reach limit + 1 blocks.
	 */
	public Iterable<Block> dominatedUpTo(Block block, int limit) {
		Deque<Block> result = new LinkedList<>();
		Deque<Block> pending = new LinkedList<>();
		result.add(block);
		pending.addAll(Arrays.asList(block.getSuccessors()));
		int dominatorDepth = block.getDominatorDepth();
		while (!pending.isEmpty() && result.size() <= limit) {
			Block candidate = pending.pop();
			if (candidate.getDominator(candidate.getDominatorDepth() - dominatorDepth) == block) {
				result.add(candidate);
				// A loop end leads back to its header, which is already in the result.
				if (!candidate.isLoopEnd()) {
					pending.addAll(Arrays.asList(candidate.getSuccessors()));
				}
			}
		}
		return new Iterable<Block>() {
			@Override public Iterator<Block> iterator() {
				return result.iterator();
			}
		};
	}
	
	public Iterable<Block> postdominators(Block block) {
		return postdominatorsUpTo(block, Integer.MAX_VALUE);
	}

	// skips over vectorizable loop blocks and wraps loop ends back to their header
	private Block nextPostdominator(Block block) {
		Block postdominator = block.getPostdominator();
		if (postdominator == null && block.isLoopEnd()) {
			return block.getLoop().getHeader();
		} else if (postdominator != null && vectorizableBlocks.get(postdominator.getId())) {
			return nextPostdominator(postdominator);
		}
		return postdominator;
	}

	/**
	 * Yields at most count blocks, starting with block's next postdominator rather than block
	 * itself, and stops early at a null postdominator. The chain is recomputed for every iterator.
	 */
	public Iterable<Block> postdominatorsUpTo(Block block, int count) {
		return new Iterable<Block>() {
			@Override public Iterator<Block> iterator() {
				return new Iterator<Block>() {
					Block current;
					int remaining;
					{
						current = nextPostdominator(block);
						remaining = count;
					}
						
					@Override public boolean hasNext() {
						return current != null && remaining > 0;
					}
						
					@Override public Block next() {
						Block result = current;
						current = nextPostdominator(current);
						remaining--;
						return result;
					}
				};
			}
		};
	}

	/**
	 * With no recorded nodes the schedule's list is used directly. Otherwise the scheduled nodes
	 * and every recorded node mapped to block are merged into a set built now, so later
	 * recordBlock calls are not reflected in this result.
	 */
	public Iterable<Node> nodesIn(Block block) {
		if (nodeBlocks.isEmpty()) {
			return new Iterable<Node>() {
				@Override public Iterator<Node> iterator() {
					return schedule.nodesFor(block).iterator();
				}
			};
		} else {
			EconomicSet<Node> nodes = EconomicSet.create();
			nodes.addAll(schedule.nodesFor(block));
			MapCursor<Node, Block> entries = nodeBlocks.getEntries();
			while (entries.advance()) {
				if (entries.getValue() == block) {
					nodes.add(entries.getKey());
				}
			}
			return new Iterable<Node>() {
				@Override public Iterator<Node> iterator() {
					return nodes.iterator();
				}
			};
		}
	}
	
	/**
	 * Unwraps at most one InputWrapperNode, then returns the stamp of the component's value. Gives
	 * null when the component is not a ComponentNode or its value is not a ValueNode.
	 */
	public Stamp stampOf(SimdComponent component) {
		SimdComponent current = component;
		if (current instanceof InputWrapperNode) {
			current = ((InputWrapperNode) current).getInput();
		}
		assert !(current instanceof InputWrapperNode) : "CSESimdComponents should not be chained for a given component";
		if (!(current instanceof ComponentNode)) {
			return null;
		}
		Node node = ((ComponentNode) current).getValue();
		if (!(node instanceof ValueNode)) {
			return null;
		}
		return ((ValueNode) node).stamp(NodeView.DEFAULT);
	}
	
	/**
	 * -1 marks a component whose stamp is unknown.
	 */
	public int sizeOf(SimdComponent component) {
		Stamp stamp = stampOf(component);
		return stamp != null ? provider.getElementSize(stamp) : -1;
	}
	
	/**
	 * Sums element sizes over the group; any unknown size makes the result -1, and an empty group
	 * gives 0. Three components of size 4 give 12.
	 */
	public int totalSizeOf(SimdGroup<? extends SimdComponent> group) {
		int total = 0;
		for (int i = 0; i < group.getComponents().size(); i++) {
			int size = sizeOf(group.getComponents().get(i));
			if (size == -1) {
				return -1;
			}
			total += size;
		}
		return total;
	}
}
