/*
 * Checks that KindPattern routes an integer constant to the sub-pattern for its bit width, using a
 * pattern whose match only records which per-kind instance matched.
 */
package com.oracle.graal.enterprise.matching;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;
import java.util.List;

import org.graalvm.compiler.graph.Node;
import org.graalvm.compiler.graph.NodeClass;
import org.graalvm.compiler.nodes.ConstantNode;
import org.junit.jupiter.api.Test;

import com.oracle.graal.enterprise.vectorcore.VectorCostModel;

import jdk.vm.ci.meta.JavaKind;

class KindPatternTest {
    /** Matches every node with its kind-specific instance, so a match tells which kind was chosen. */
    static final class ByKind extends KindPattern<Match, ByKind> {
        /**
         * The generic instance; ByKind::new is the factory that builds the per-kind instances a
         * match is made with.
         */
        ByKind() {
            super(Match.class, ByKind::new);
        }

        ByKind(JavaKind kind) {
            super(Match.class, kind);
        }

        @Override
        protected Match matchKind(Node node, VectorCostModel costModel) {
            // The cost model is ignored, which is why kindFor may pass null; the match names this
            // per-kind pattern and holds the node.
            return new Match(this, 1, Collections.emptyList(), Collections.singletonList(node));
        }

        @Override
        protected Replacement matchGroupKinds(List<? extends Match> matches, VectorCostModel costModel) {
            return null;
        }

        @Override
        public NodeClass<?>[] getNodeClasses() {
            return new NodeClass<?>[0];
        }
    }

    static JavaKind kindFor(int bits) {
        // Matches a constant of the given width with value 1 and reads the kind field of the
        // pattern recorded in the match.
        return ((ByKind) new ByKind().matchComponent(ConstantNode.forIntegerBits(bits, 1), null).getPattern()).kind;
    }

    @Test
    void integerValuesGoToTheSubPatternOfTheirWidth() {
        assertEquals(JavaKind.Byte, kindFor(8));
        assertEquals(JavaKind.Short, kindFor(16));
        assertEquals(JavaKind.Int, kindFor(32));
    }
}
