/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.core.gen;

import java.util.HashMap;
import java.util.Map;

import org.graalvm.compiler.debug.GraalError;
import org.graalvm.compiler.graph.Node;
import org.graalvm.compiler.lir.gen.LIRGenerator;
import org.graalvm.compiler.lir.gen.LIRGeneratorTool;
import org.graalvm.compiler.nodes.IfNode;
import org.graalvm.compiler.nodes.LogicNode;
import org.graalvm.compiler.nodes.NodeView;
import org.graalvm.compiler.nodes.ParameterNode;
import org.graalvm.compiler.nodes.ReturnNode;
import org.graalvm.compiler.nodes.StructuredGraph;
import org.graalvm.compiler.nodes.StructuredGraph.ScheduleResult;
import org.graalvm.compiler.nodes.ValueNode;
import org.graalvm.compiler.nodes.calc.CompareNode;
import org.graalvm.compiler.nodes.calc.ConditionalNode;
import org.graalvm.compiler.nodes.calc.IntegerTestNode;
import org.graalvm.compiler.nodes.cfg.Block;
import org.graalvm.compiler.nodes.spi.LIRLowerable;
import org.graalvm.compiler.nodes.spi.NodeLIRBuilderTool;
import org.graalvm.compiler.phases.schedule.SchedulePhase;

import jdk.vm.ci.meta.Value;

/**
 * Builds the LIR of a graph: it walks the blocks of the graph's schedule and, in each block, asks
 * every node that emits LIR itself to do so, keeping the value computed for each node. Parameters
 * arrive in variables. The stand-in emits straight-line code only: it builds no branches.
 */
public abstract class NodeLIRBuilder implements NodeLIRBuilderTool {
    protected final StructuredGraph graph;
    protected final LIRGeneratorTool gen;
    protected final NodeMatchRules nodeMatchRules;
    private final Map<Node, Value> operands = new HashMap<>();

    public NodeLIRBuilder(StructuredGraph graph, LIRGeneratorTool gen, NodeMatchRules nodeMatchRules) {
        this.graph = graph;
        this.gen = gen;
        this.nodeMatchRules = nodeMatchRules;
    }

    public NodeMatchRules getNodeMatchRules() {
        return nodeMatchRules;
    }

    /** Emits the LIR of the graph in the order of its last schedule, scheduling it first if it has none. */
    public void emitGraph() {
        if (graph.getLastSchedule() == null) {
            new SchedulePhase(SchedulePhase.SchedulingStrategy.FINAL_SCHEDULE).apply(graph);
        }
        for (ParameterNode parameter : graph.getNodes(ParameterNode.TYPE)) {
            setResult(parameter, gen.newVariable(gen.getLIRKind(parameter.stamp(NodeView.DEFAULT))));
        }
        ScheduleResult schedule = graph.getLastSchedule();
        for (Block block : schedule.getCFG().getBlocks()) {
            for (Node node : schedule.nodesFor(block)) {
                if (node instanceof LIRLowerable && !hasOperand(node)) {
                    ((LIRLowerable) node).generate(this);
                }
            }
        }
    }

    @Override
    public Value operand(Node node) {
        Value operand = operands.get(node);
        // A missing value throws a GraalError here even with assertions off; Graal's builder only
        // asserts that the operand is not null.
        if (operand == null) {
            throw new GraalError("no LIR value was computed for %s", node);
        }
        return operand;
    }

    @Override
    public boolean hasOperand(Node node) {
        return operands.containsKey(node);
    }

    @Override
    public Value setResult(ValueNode x, Value operand) {
        // A second result for the same node overwrites the first here, where Graal asserts that a
        // node's operand is set only once.
        operands.put(x, operand);
        return operand;
    }

    @Override
    public LIRGeneratorTool getLIRGeneratorTool() {
        return gen;
    }

    @Override
    public void emitIf(IfNode i) {
        throw new GraalError("the stand-in builds no branches: %s", i);
    }

    @Override
    public void visitReturn(ReturnNode i) {
        // Graal's builder returns through gen.emitReturn with the result's kind; this stub appends
        // a plain ret op carrying the operand, or none for a void return.
        if (i.result() == null) {
            gen.append(new LIRGenerator.PlainOp("ret", null));
        } else {
            gen.append(new LIRGenerator.PlainOp("ret", null, operand(i.result())));
        }
    }

    /** Selects between the two values by a comparison or a bit test, without a branch. */
    @Override
    public void emitConditional(ConditionalNode i) {
        LIRGenerator generator = (LIRGenerator) gen;
        LogicNode condition = i.condition();
        Value trueValue = operand(i.trueValue());
        Value falseValue = operand(i.falseValue());
        if (condition instanceof IntegerTestNode) {
            IntegerTestNode test = (IntegerTestNode) condition;
            setResult(i, generator.emitIntegerTestMove(operand(test.getX()), operand(test.getY()), trueValue, falseValue));
        } else if (condition instanceof CompareNode) {
            CompareNode compare = (CompareNode) condition;
            setResult(i, generator.emitConditionalMove(operand(compare.getX()).getPlatformKind(), operand(compare.getX()), operand(compare.getY()), compare.condition().asCondition(),
                            compare.unorderedIsTrue(), trueValue, falseValue));
        } else {
            throw new GraalError("the stand-in selects only by a comparison or a bit test: %s", condition);
        }
    }
}
