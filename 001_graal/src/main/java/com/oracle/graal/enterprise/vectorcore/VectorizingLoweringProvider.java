/*
 * Lowering provider that also supplies the vector cost model used for vectorization.
 */
package com.oracle.graal.enterprise.vectorcore;

import org.graalvm.compiler.nodes.spi.LoweringProvider;

public interface VectorizingLoweringProvider extends LoweringProvider {

    VectorCostModel getCostModel();

}
