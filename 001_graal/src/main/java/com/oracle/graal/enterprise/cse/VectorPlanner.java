/*
 * Turns the nodes of one block into components of a SimdGraph: each value node is mapped to a
 * plain NodeComponent or, when a supported pattern matches, to a ComponentNode. planBlock first
 * marks the groupable nodes in a NodeFlood, then plans each one through planNode, which also pulls
 * in the node's inputs. Finally it wires the inputs of the newly made ComponentNodes, wrapping
 * shared ones. The graph's component map is the shared record that keeps a node from being planned
 * twice, and phiSeen and memorySeen accumulate over calls until reset.
 */
package com.oracle.graal.enterprise.cse;

import com.oracle.graal.enterprise.memory.ExtraInputsNode;
import com.oracle.graal.enterprise.matching.Match;
import com.oracle.graal.enterprise.matching.Pattern;
import com.oracle.graal.enterprise.matching.Transform;
import com.oracle.graal.enterprise.simd2.ComponentNode;
import com.oracle.graal.enterprise.simd2.InputWrapperNode;
import com.oracle.graal.enterprise.simd2.NodeComponent;
import com.oracle.graal.enterprise.simd2.SimdComponent;
import com.oracle.graal.enterprise.simd2.SimdGraph;
import com.oracle.graal.enterprise.vectorcore.VectorCostModel;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.PriorityQueue;

import org.graalvm.collections.EconomicMap;
import org.graalvm.compiler.graph.Graph;
import org.graalvm.compiler.graph.Node;
import org.graalvm.compiler.graph.NodeClass;
import org.graalvm.compiler.graph.NodeFlood;
import org.graalvm.compiler.nodeinfo.InputType;
import org.graalvm.compiler.nodes.AbstractBeginNode;
import org.graalvm.compiler.nodes.LogicNode;
import org.graalvm.compiler.nodes.NodeView;
import org.graalvm.compiler.nodes.PhiNode;
import org.graalvm.compiler.nodes.ValueNode;
import org.graalvm.compiler.nodes.ValuePhiNode;
import org.graalvm.compiler.nodes.cfg.Block;
import org.graalvm.compiler.nodes.memory.AbstractWriteNode;

/**
 * Plans SIMD components for the nodes of a block by matching them against the supported patterns.
 */
class VectorPlanner {

	// Context references
	private final BlockAnalysis context;
	/**
	 * Source of the supported patterns, taken from the context's provider.
	 */
	private final VectorCostModel patternSet;
	
	/**
	 * Set when a pattern matches a value phi; stays set across blocks until reset.
	 */
	private boolean phiSeen;
	/**
	 * Set when a matching pattern is a Transform.
	 */
	private boolean memorySeen;
	
	public boolean getPhiSeen() {
		return phiSeen;
	}
	
	public boolean getMemorySeen() {
		return memorySeen;
	}
	
	public void reset() {
		phiSeen = false;
		memorySeen = false;
	}
	
	/**
	 * A node is groupable only if it is alive and at least one supported pattern names its node
	 * class, which is what lets planNode look up its detectors without a null check.
	 */
	private boolean isGroupable(Node n) {
		if (n == null) {
			return false;
		} else if (!n.isAlive()) {
			return false;
		} else if (!detectorsByClass.containsKey(n.getNodeClass())) {
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * Index from node class to the patterns that name it, built once in the constructor.
	 */
	private final EconomicMap<NodeClass<?>, ArrayList<Pattern<?>>> detectorsByClass;
	
	VectorPlanner(BlockAnalysis context) {
		this.context = context;
		patternSet = context.provider;
		
		detectorsByClass = EconomicMap.create();
		// A pattern is listed under every class it names; within one class, patterns keep the
		// order of getSupportedOps.
		for (Pattern<?> p : patternSet.getSupportedOps()) {
			for (NodeClass<?> nc : p.getNodeClasses()) {
				if (!detectorsByClass.containsKey(nc)) {
					detectorsByClass.put(nc, new ArrayList<>());
				}
				detectorsByClass.get(nc).add(p);
			}
		}
	}
	
	public void planBlock(SimdGraph g, Block b) {
		// The mark lets the last loop visit only the components added during this call.
		Graph.Mark mark = g.getMark();
		
		NodeFlood groupable = new NodeFlood(context.cfg.graph);
		Iterable<Node> nodes = context.nodesIn(b);
		
		// A write is not grouped itself, but its stored value is; the extra inputs of an
		// ExtraInputsNode are checked one by one.
		for (Node n : nodes) {
			if (isGroupable(n)) {
				groupable.add(n);
			} else if (n instanceof AbstractWriteNode && isGroupable(((AbstractWriteNode)n).value())) {
				groupable.add(((AbstractWriteNode)n).value());
			} else if (n instanceof ExtraInputsNode) {
				for (ValueNode vn : ((ExtraInputsNode) n).getExtraInputs()) {
					if (isGroupable(vn)) {
						groupable.add(vn);
					}
				}
			}
		}
		
		for (Node n : groupable) {
			// The map check skips nodes that already have a component from an earlier step or
			// block.
			if (n instanceof ValueNode && !g.getComponentMap().containsKey(n)) {
				ValueNode vn = (ValueNode) n;
				if (!context.isPrimitiveStamp(vn.stamp(NodeView.DEFAULT)) && !(vn instanceof LogicNode)) {
					// Nodes without a primitive stamp that are not logic nodes map to plain components
					NodeComponent c = new NodeComponent(vn);
					g.getComponentMap().put(vn, c);
					g.add(c);
					continue;
				} else if (isGroupable(vn) && !context.isVectorizableBlock(context.blockOf(vn))) {
					planNode(g, vn, groupable);
				} else {
					NodeComponent c = new NodeComponent(vn);
					g.getComponentMap().put(vn, c);
					g.add(c);
				}
			}
		}
		
		for (SimdComponent c : g.getNewNodes(mark).filter(SimdComponent.class)) {
			// Input wrappers are made by this loop, around components wired already or made before the mark.
			if (!(c instanceof ComponentNode)) {
				continue;
			}
			ComponentNode cn = (ComponentNode) c;
			// Only rules that allow groups have their inputs wired here; begin nodes are control
			// inputs and get no component.
			if (cn.getMatchRule().allowsGroups()) {
				for (Node ip : cn.getValue().inputs()) {
					if (ip instanceof AbstractBeginNode) {
						continue;
					}
					SimdComponent mapped = g.getComponentMap().get(ip);
					assert mapped != null : "Every node should have an entry at this point";
					if (mapped.getUsageCount() > 1 && groupable.isMarked(ip) && mapped instanceof ComponentNode) {
						// A component with several usages is wrapped and the wrapper takes over its value
						// usages; a load group keeps the component, which findOwner looks for.
						InputWrapperNode wrapper = new InputWrapperNode(mapped);
						g.add(wrapper);
						mapped.replaceAtUsages(wrapper, InputType.Value);
						// That also redirected the wrapper's own input to itself; put the component back.
						wrapper.setInput(mapped);
						mapped = wrapper;
						// Later consumers of the same input get the wrapper from the map.
						g.getComponentMap().put(ip, mapped);
					}
					cn.getInputs().add(mapped);
				}
			}
		}
	}
	
	/**
	 * Orders matches by descending arity, so the priority queue hands out the widest match first;
	 * equal arities have no set order.
	 */
	private static final Comparator<Match> priorityOrder = (m1, m2) -> {
		if (m1.getArity() < m2.getArity()) {
			return 1;
		} else if (m1.getArity() > m2.getArity()) {
			return -1;
		} else {
			return 0;
		}
	};
	
	/**
	 * Both flags are raised only on a successful match.
	 */
	private Match matchDetector(Pattern<?> d, ValueNode vn) {
		Match m = d.matchComponent(vn, patternSet);
		if (m != null) {
			if (d instanceof Transform) {
				memorySeen = true;
			}
			if (vn instanceof ValuePhiNode) {
				phiSeen = true;
			}
		}
		return m;
	}
	
	/**
	 * Groupable value inputs are marked in the flood, which the wrapper check in planBlock reads
	 * through isMarked; any other input without a component gets a plain NodeComponent.
	 */
	private void addInputs(SimdGraph g, ValueNode source, NodeFlood groupable) {
		for (Node n : source.inputs()) {
			if (n instanceof ValueNode && isGroupable(n)) {
				groupable.add(n);
			} else if (!g.getComponentMap().containsKey(n)) {
				NodeComponent nc = new NodeComponent(n);
				g.getComponentMap().put(n, nc);
				g.add(nc);
			}
		}
	}
	
	private void planNode(SimdGraph g, ValueNode source, NodeFlood groupable) {
		boolean isPlanned = false;

		if (source instanceof PhiNode && context.isRestrictedBlock(context.blockOf(source))) {
			// Phis in restricted blocks are not planned
		} else {
			// Not null, because planNode is reached only for nodes that pass isGroupable.
			ArrayList<Pattern<?>> detectors = detectorsByClass.get(source.getNodeClass());
			if (!detectors.isEmpty()) {
				// Try matching some detectors
				ComponentNode plannedNode = null;
				if (detectors.size() == 1) {
					Match m = matchDetector(detectors.get(0), source);
					if (m != null) {
						plannedNode = new ComponentNode(m, new ArrayList<>(), null);
						g.add(plannedNode);
					}
				} else if (detectors.size() > 1) {
					PriorityQueue<Match> matches = new PriorityQueue<>(priorityOrder);
					// With several candidates, every supported pattern is tried, not only the ones
					// indexed under this class.
					for (Pattern<?> p : patternSet.getSupportedOps()) {
						Match m = matchDetector(p, source);
						if (m != null) {
							matches.add(m);
						}
					}
					if (matches.size() > 0) {
						// Each new ComponentNode receives the one made before it as its third
						// argument. With matches of arity 4 and 2, the arity-4 node is made first,
						// and the arity-2 node, given it, is the one the map records.
						while (!matches.isEmpty()) {
							Match m = matches.poll();
							plannedNode = new ComponentNode(m, new ArrayList<>(), plannedNode);
							g.add(plannedNode);
						}
					}
				}
				// Inputs are pulled in only after a successful match.
				if (plannedNode != null) {
					isPlanned = true;
					addInputs(g, source, groupable);
					g.getComponentMap().put(source, plannedNode);
				}
			}
		}
		
		// Phis in restricted blocks and nodes with no match fall back to a plain component.
		if (!isPlanned) {
			NodeComponent c = new NodeComponent(source);
			g.add(c);
			g.getComponentMap().put(source, c);
		}
	}
}
