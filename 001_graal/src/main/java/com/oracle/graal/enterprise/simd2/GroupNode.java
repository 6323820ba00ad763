/*
 * Lowers a group of matched components through a Replacement pattern. bindCallbacks gives the
 * pattern a view of this group: the matches are the group's components, the operands of each
 * component are its inputs, and every new value the pattern asks for becomes an UnmatchedSimdGroup
 * appended to this group's inputs. The inputs list starts empty and is filled only by that
 * callback. Lowering turns those input groups into values in list order and lets the pattern
 * generate the result from them.
 */
package com.oracle.graal.enterprise.simd2;

import com.oracle.graal.enterprise.cse.BlockAnalysis;
import com.oracle.graal.enterprise.matching.MatchTree;
import com.oracle.graal.enterprise.matching.Pattern;
import com.oracle.graal.enterprise.matching.Replacement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;

import org.graalvm.compiler.graph.Node;
import org.graalvm.compiler.graph.NodeClass;
import org.graalvm.compiler.graph.NodeInputList;
import org.graalvm.compiler.nodeinfo.NodeInfo;
import org.graalvm.compiler.nodes.StructuredGraph;
import org.graalvm.compiler.nodes.ValueNode;

@NodeInfo(nameTemplate = "Group {p#groupMatch}")
public final class GroupNode extends SimdGroup<ComponentNode> implements SimdGroupOwner {
    public static final NodeClass<GroupNode> TYPE = NodeClass.create(GroupNode.class);

    protected final Replacement pattern;

    // COMPOSITION
    @Input NodeInputList<SimdGroup<?>> inputs;

    public GroupNode(Replacement pattern, List<? extends ComponentNode> components) {
        super(TYPE, components);
        this.pattern = pattern;
        this.inputs = new NodeInputList<>(this);
    }

    public void bindCallbacks() {
        pattern.bindAll(new MatchTree<ComponentNode, SimdComponent, UnmatchedSimdGroup>() {

            @Override
            public List<ComponentNode> getMatches() {
                // Read-only views: the pattern can inspect, but not change, the match list or the
                // operand lists.
                return Collections.unmodifiableList(components);
            }

            @Override
            public List<SimdComponent> getOperands(ComponentNode component) {
                return Collections.unmodifiableList(component.getInputs());
            }

            @Override
            public UnmatchedSimdGroup newValue() {
                // Each request creates a new group in the SIMD graph and records it as an input,
                // so inputs follow the order in which the pattern asks for values.
                UnmatchedSimdGroup group = getSimdGraph().add(new UnmatchedSimdGroup());
                inputs.add(group);
                return group;
            }

            @Override
            public void bind(UnmatchedSimdGroup group, SimdComponent component) {
                group.addComponent(component);
            }
        });
    }

    public Pattern<?> getMatchRule() {
        return pattern.getPattern();
    }

    @Override
    public SimdGroup<ComponentNode> getGroup() {
        return this;
    }

    @Override
    public ValueNode lower(BlockAnalysis an, StructuredGraph graph, Function<SimdGroup<?>, ValueNode> lowering, BiConsumer<SimdGroup<?>, ValueNode> register) {
        // A non-null default value from the pattern is registered for this group before any input
        // is lowered.
        ValueNode def = pattern.defaultValue(graph);
        if (def != null) {
            register.accept(this, def);
        }
        List<ValueNode> inputsAsValues = new ArrayList<>(inputs.count());
        for (SimdGroup<?> grp : inputs) {
            inputsAsValues.add(lowering.apply(grp));
        }
        return pattern.generate(graph, inputsAsValues);
    }

    @Override
    public Node asNode() {
        return getGroup();
    }
}
