/*
 * Describes how a matched group is rewritten. generate builds the new value node from input ports,
 * and bindAll ties operands at the same position across matches to shared values.
 */
package com.oracle.graal.enterprise.matching;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.graalvm.compiler.nodes.StructuredGraph;
import org.graalvm.compiler.nodes.ValueNode;

public abstract class Replacement {
    private final Pattern<?> pattern;

    public Replacement(Pattern<?> pattern) {
        this.pattern = pattern;
    }

    public Pattern<?> getPattern() {
        return pattern;
    }

    /**
     * Makes one fresh value for each operand of the first match. It then binds the operand at the
     * same index in every later match to that value. For example, three matches with two operands
     * each give two values, each bound three times.
     */
    public <M, C, V> void bindAll(MatchTree<M, C, V> matchTree) {
        Iterator<M> i = matchTree.getMatches().iterator();
        // At least one match is required; an empty list makes next throw NoSuchElementException.
        M m = i.next();
        List<C> opers = matchTree.getOperands(m);
        int arity = opers.size();
        ArrayList<V> values = new ArrayList<>(arity);
        for (C arg : matchTree.getOperands(m)) {
            V val = matchTree.newValue();
            matchTree.bind(val, arg);
            values.add(val);
        }

        assert values.size() == arity;

        while (i.hasNext()) {
            m = i.next();
            opers = matchTree.getOperands(m);
            assert opers.size() == arity;
            for (int idx = 0; idx < arity; idx++) {
                matchTree.bind(values.get(idx), opers.get(idx));
            }
        }
    }

    public ValueNode defaultValue(StructuredGraph g) {
        // Returns null here; subclasses may supply a value.
        return null;
    }

    public abstract ValueNode generate(StructuredGraph g, List<? extends ValueNode> inputPorts);

    public String toString() {
        return pattern.toString();
    }
}
