/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.nodes;

import java.util.List;

import org.graalvm.compiler.core.common.cfg.BlockMap;
import org.graalvm.compiler.debug.DebugContext;
import org.graalvm.compiler.graph.Graph;
import org.graalvm.compiler.graph.Node;
import org.graalvm.compiler.graph.NodeMap;
import org.graalvm.compiler.nodes.cfg.Block;
import org.graalvm.compiler.nodes.cfg.ControlFlowGraph;
import org.graalvm.compiler.nodes.util.GraphUtil;
import org.graalvm.compiler.options.OptionValues;

import jdk.vm.ci.meta.Assumptions;
import jdk.vm.ci.meta.ResolvedJavaMethod;
import jdk.vm.ci.meta.SpeculationLog;

/** The graph of one method: a start node, structured control flow, and the stages it has passed. */
public final class StructuredGraph extends Graph {
    public enum GuardsStage {
        FLOATING_GUARDS,
        FIXED_DEOPTS,
        AFTER_FSA;

        public boolean areFrameStatesAtDeopts() {
            return this == AFTER_FSA;
        }
    }

    /** Stages a graph passes through, in this order. */
    public enum StageFlag {
        CANONICALIZATION,
        HIGH_TIER_LOWERING,
        FLOATING_READS,
        GUARD_MOVEMENT,
        GUARD_LOWERING,
        VALUE_PROXY_REMOVAL,
        SAFEPOINTS_INSERTION,
        MID_TIER_LOWERING,
        FSA,
        LOW_TIER_LOWERING,
        EXPAND_LOGIC,
        FIXED_READS,
        FINAL_CANONICALIZATION,
        ADDRESS_LOWERING,
        FINAL_SCHEDULE
    }

    public enum AllowAssumptions {
        YES,
        NO;
    }

    /** The result of scheduling: the control flow graph and the nodes of each block in order. */
    public static final class ScheduleResult {
        private final ControlFlowGraph cfg;
        private final NodeMap<Block> nodeToBlockMap;
        private final BlockMap<List<Node>> blockToNodesMap;

        public ScheduleResult(ControlFlowGraph cfg, NodeMap<Block> nodeToBlockMap, BlockMap<List<Node>> blockToNodesMap) {
            this.cfg = cfg;
            this.nodeToBlockMap = nodeToBlockMap;
            this.blockToNodesMap = blockToNodesMap;
        }

        public ControlFlowGraph getCFG() {
            return cfg;
        }

        public NodeMap<Block> getNodeToBlockMap() {
            return nodeToBlockMap;
        }

        public List<Node> nodesFor(Block block) {
            return blockToNodesMap.get(block);
        }
    }

    public static class Builder {
        private final OptionValues options;
        private final DebugContext debug;
        private final AllowAssumptions allowAssumptions;
        private ResolvedJavaMethod method;
        private SpeculationLog speculationLog;
        private String name;
        private Object compilationId;
        private boolean trackNodeSourcePosition;

        public Builder(OptionValues options, DebugContext debug, AllowAssumptions allowAssumptions) {
            this.options = options;
            this.debug = debug;
            this.allowAssumptions = allowAssumptions;
        }

        public Builder(OptionValues options, DebugContext debug) {
            this(options, debug, AllowAssumptions.YES);
        }

        public Builder method(ResolvedJavaMethod m) {
            this.method = m;
            return this;
        }

        public Builder name(String n) {
            this.name = n;
            return this;
        }

        public Builder speculationLog(SpeculationLog log) {
            this.speculationLog = log;
            return this;
        }

        public Builder compilationId(Object id) {
            this.compilationId = id;
            return this;
        }

        public Builder trackNodeSourcePosition(boolean flag) {
            this.trackNodeSourcePosition = flag;
            return this;
        }

        public StructuredGraph build() {
            StructuredGraph graph = new StructuredGraph(name, method, allowAssumptions, speculationLog, options, debug);
            graph.compilationId = compilationId;
            graph.trackNodeSourcePosition = trackNodeSourcePosition;
            return graph;
        }
    }

    private final ResolvedJavaMethod method;
    private final AllowAssumptions allowAssumptions;
    private final Assumptions assumptions;
    private final SpeculationLog speculationLog;
    private final StartNode start;
    private GuardsStage guardsStage = GuardsStage.FLOATING_GUARDS;
    private final java.util.EnumSet<StageFlag> stages = java.util.EnumSet.noneOf(StageFlag.class);
    private ScheduleResult lastSchedule;
    private Object compilationId;
    private boolean trackNodeSourcePosition;
    private static final java.util.concurrent.atomic.AtomicLong uniqueGraphIds = new java.util.concurrent.atomic.AtomicLong();
    private final long graphId = uniqueGraphIds.incrementAndGet();

    private StructuredGraph(String name, ResolvedJavaMethod method, AllowAssumptions allowAssumptions, SpeculationLog speculationLog, OptionValues options, DebugContext debug) {
        super(name, options, debug);
        this.method = method;
        this.allowAssumptions = allowAssumptions;
        this.assumptions = allowAssumptions == AllowAssumptions.YES ? new Assumptions() : null;
        this.speculationLog = speculationLog;
        this.start = add(new StartNode());
    }

    public StartNode start() {
        return start;
    }

    public ResolvedJavaMethod method() {
        return method;
    }

    public AllowAssumptions allowAssumptions() {
        return allowAssumptions;
    }

    public Assumptions getAssumptions() {
        return assumptions;
    }

    public SpeculationLog getSpeculationLog() {
        return speculationLog;
    }

    /** An id no other graph of this run has. */
    public long graphId() {
        return graphId;
    }

    public Object compilationId() {
        if (compilationId != null) {
            return compilationId;
        }
        return name != null ? name : String.valueOf(method);
    }

    public boolean trackNodeSourcePosition() {
        return trackNodeSourcePosition;
    }

    public GuardsStage getGuardsStage() {
        return guardsStage;
    }

    public void setGuardsStage(GuardsStage guardsStage) {
        this.guardsStage = guardsStage;
    }

    public boolean isAfterStage(StageFlag flag) {
        return stages.contains(flag);
    }

    public boolean isBeforeStage(StageFlag flag) {
        return !stages.contains(flag);
    }

    public void setAfterStage(StageFlag flag) {
        stages.add(flag);
    }

    public ScheduleResult getLastSchedule() {
        return lastSchedule;
    }

    public void setLastSchedule(ScheduleResult result) {
        this.lastSchedule = result;
    }

    public void clearLastSchedule() {
        this.lastSchedule = null;
    }

    public boolean hasLoops() {
        return getNodes(LoopBeginNode.TYPE).isNotEmpty();
    }

    public boolean hasValueProxies() {
        return getNodes().filter(ProxyNode.class).isNotEmpty();
    }

    public ParameterNode getParameter(int index) {
        for (ParameterNode param : getNodes(ParameterNode.TYPE)) {
            if (param.index() == index) {
                return param;
            }
        }
        return null;
    }

    /** Places a new fixed node right after the given one. */
    public void addAfterFixed(FixedWithNextNode node, FixedNode newNode) {
        FixedNode next = node.next();
        node.setNext(newNode);
        if (next != null) {
            ((FixedWithNextNode) newNode).setNext(next);
        }
    }

    /** Places a new fixed node right before the given one. */
    public void addBeforeFixed(FixedNode node, FixedWithNextNode newNode) {
        Node pred = node.predecessor();
        pred.replaceFirstSuccessor(node, newNode);
        newNode.setNext(node);
    }

    /** Removes a fixed node that nothing uses, joining its predecessor to its successor. */
    public void removeFixed(FixedWithNextNode node) {
        if (node instanceof AbstractBeginNode) {
            ((AbstractBeginNode) node).replaceAtUsages(AbstractBeginNode.prevBegin((FixedNode) node.predecessor()));
        }
        FixedNode next = node.next();
        node.setNext(null);
        node.replaceAtPredecessor(next);
        node.safeDelete();
    }

    public void replaceFixedWithFixed(FixedWithNextNode node, FixedWithNextNode replacement) {
        FixedNode next = node.next();
        node.setNext(null);
        replacement.setNext(next);
        // Unlike the compiler's version, this stub never moves start() to the replacement, so
        // replacing the StartNode leaves start() on the deleted node.
        node.replaceAndDelete(replacement);
    }

    public void replaceFixedWithFloating(FixedWithNextNode node, ValueNode replacement) {
        FixedNode next = node.next();
        node.setNext(null);
        node.replaceAtPredecessor(next);
        node.replaceAtUsages(replacement);
        node.safeDelete();
    }

    /** Removes a split, keeping one successor; the others' control flow is killed. */
    public void removeSplitPropagate(ControlSplitNode node, AbstractBeginNode survivingSuccessor) {
        java.util.List<Node> others = new java.util.ArrayList<>();
        for (Node successor : node.successors()) {
            if (successor != survivingSuccessor) {
                others.add(successor);
            }
        }
        node.clearSuccessors();
        node.replaceAtPredecessor(survivingSuccessor);
        node.safeDelete();
        for (Node n : others) {
            GraphUtil.killCFG((FixedNode) n);
        }
    }

    /** Replaces a merge with a single end by straight-line control flow. */
    public void reduceTrivialMerge(AbstractMergeNode merge) {
        // Unlike the compiler's version, this stub does not remove a loop header's exits or kill
        // phi inputs and frame state left unused.
        EndNode end = merge.forwardEndAt(0);
        for (PhiNode phi : merge.phis().snapshot()) {
            ValueNode value = phi.valueAt(0);
            phi.replaceAtUsages(value);
            phi.safeDelete();
        }
        merge.clearEnds();
        FixedNode next = merge.next();
        merge.setNext(null);
        merge.replaceAtUsages(AbstractBeginNode.prevBegin((FixedNode) end.predecessor()));
        end.replaceAtPredecessor(next);
        end.safeDelete();
        merge.safeDelete();
    }

    @Override
    public String toString() {
        return "StructuredGraph[" + (name != null ? name : method != null ? method.format("%H.%n") : "") + "]";
    }
}
