/*
 * Generic view of matches, their operands and value binding, used by Replacement.bindAll.
 */
package com.oracle.graal.enterprise.matching;

import java.util.List;

public interface MatchTree<M, C, V> {
    List<M> getMatches();

    List<C> getOperands(M match);

    V newValue();

    void bind(V value, C comp);
}
