/*
 * Matches a node by first working out the Java kind of the value it produces and then handing it
 * to a pattern made for that kind. There are two roles here. A generic instance, built with a
 * factory, holds a table of kind-specific subpatterns. Its matchComponent reads the node's stamp,
 * maps the stamp's bit width to a kind, and calls that subpattern's matchKind. A kind-specific
 * instance, built with a kind, has no table and is the only role on which matchGroup may be
 * called. Whether kindPatterns is null tells the roles apart, and assertions check this.
 */
package com.oracle.graal.enterprise.matching;

import java.util.EnumMap;
import java.util.List;
import java.util.function.Function;

import jdk.vm.ci.meta.JavaKind;

import org.graalvm.compiler.core.common.type.FloatStamp;
import org.graalvm.compiler.core.common.type.IntegerStamp;
import org.graalvm.compiler.core.common.type.Stamp;
import org.graalvm.compiler.graph.Node;
import org.graalvm.compiler.nodes.NodeView;
import org.graalvm.compiler.nodes.ValueNode;

import com.oracle.graal.enterprise.vectorcore.VectorCostModel;

/**
 * A pattern matcher that may have different counterpart subpatterns, depending on the kind of the
 * value produced by a node to be matched.
 *
 * @param <C> The type of the {@link Match}
 */
public abstract class KindPattern<C extends Match, P extends KindPattern<C, P>> extends Pattern<C> {
    /**
     * Non-null only on the generic instance, where it maps each value kind except Void and Illegal
     * to its subpattern.
     */
    private final EnumMap<JavaKind, KindPattern<C, P>> kindPatterns;
    /**
     * Illegal on the generic instance and the concrete value kind on a kind-specific subpattern.
     */
    protected final JavaKind kind;

    protected KindPattern(Class<C> t, Function<JavaKind, P> factory) {
        super(t);
        kindPatterns = new EnumMap<>(JavaKind.class);
        kind = JavaKind.Illegal;
        for (JavaKind k : JavaKind.values()) {
            if (k == JavaKind.Void || k == JavaKind.Illegal) {
                // Void and Illegal get no kind specific pattern
                continue;
            }
            // The factory is called once per kind at construction. Char and Object also get
            // subpatterns, but kindOf never yields them, so patternFor never returns those two.
            P p = factory.apply(k);
            kindPatterns.put(k, p);
        }
    }

    protected KindPattern(Class<C> t, JavaKind kind) {
        super(t);
        assert kind != JavaKind.Illegal && kind != JavaKind.Void : "Kind specific constructor must be called on a valid JavaKind for a value";
        kindPatterns = null;
        this.kind = kind;
    }

    /**
     * Classifies by bit width alone. Integer stamps of 1, 8, 16, 32 or 64 bits give Boolean, Byte,
     * Short, Int or Long. Float stamps of 32 or 64 bits give Float or Double. Any other width or
     * stamp type gives Illegal. For example, a 16-bit IntegerStamp yields Short and never Char.
     */
    private static JavaKind kindOf(Stamp s) {
        if (s instanceof IntegerStamp) {
            IntegerStamp is = (IntegerStamp) s;
            switch (is.getBits()) {
                case 1:
                    return JavaKind.Boolean;
                case Byte.SIZE:
                    return JavaKind.Byte;
                case Short.SIZE:
                    return JavaKind.Short;
                case Integer.SIZE:
                    return JavaKind.Int;
                case Long.SIZE:
                    return JavaKind.Long;
                default:
                    return JavaKind.Illegal;
            }
        }
        if (s instanceof FloatStamp) {
            FloatStamp fs = (FloatStamp) s;
            switch (fs.getBits()) {
                case Float.SIZE:
                    return JavaKind.Float;
                case Double.SIZE:
                    return JavaKind.Double;
                default:
                    return JavaKind.Illegal;
            }
        }
        return JavaKind.Illegal;
    }

    /**
     * Illegal has no entry in the table, so a stamp kindOf cannot classify makes this return null.
     */
    protected KindPattern<C, P> patternFor(Stamp s) {
        assert kindPatterns != null : "protectedTypeInstances called on type specific pattern!";
        JavaKind k = kindOf(s);
        return kindPatterns.get(k);
    }

    @Override
    public final C matchComponent(Node node, VectorCostModel costModel) {
        assert kindPatterns != null : "Generic matchComponent called on type specific pattern instance!";

        // Only value nodes carry a stamp to classify, so other nodes never match.
        if (!(node instanceof ValueNode)) {
            return null;
        }
        ValueNode vn = (ValueNode) node;
        Stamp s = vn.stamp(NodeView.DEFAULT);

        KindPattern<C, P> p = patternFor(s);
        // A null subpattern comes from a non-primitive stamp or an unsupported width, and it means
        // no match.
        if (p == null) {
            return null;
        }
        return p.matchKind(node, costModel);
    }

    protected abstract C matchKind(Node n, VectorCostModel costModel);

    @Override
    public final Replacement matchGroup(List<? extends C> nodes, VectorCostModel costModel) {
        // Groups are matched by a kind-specific subpattern, never by the generic dispatcher.
        assert kindPatterns == null : "Match group called on generic pattern instance!";
        return matchGroupKinds(nodes, costModel);
    }

    protected abstract Replacement matchGroupKinds(List<? extends C> nodes, VectorCostModel costModel);
}
