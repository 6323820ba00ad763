/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.graph.iterators;

import java.util.function.Predicate;

import org.graalvm.compiler.graph.Node;

public interface NodePredicate extends Predicate<Node> {
    boolean apply(Node n);

    @Override
    default boolean test(Node n) {
        return apply(n);
    }
}
