package com.oracle.graal.enterprise.ar;

import com.oracle.graal.enterprise.vectornodes.GraphValue;

/**
 * A vector of induction values whose lanes step by a fixed amount from one lane to the next.
 */
public interface StridedInductionVariable extends GraphValue {
    /** The difference between the values of two neighbouring lanes. */
    int getElementStride();
}
