/*
 * Lets a vector value produce its target-level LoweredValue. lowerAt places it at an anchoring
 * position and lowerAtMerge places it at a merge; both take the target description.
 */
package com.oracle.graal.enterprise.vectornodes;

import com.oracle.graal.vector.nodes.lowered.iterator.LoweredValue;

import jdk.vm.ci.code.TargetDescription;

import org.graalvm.compiler.nodes.AbstractMergeNode;
import org.graalvm.compiler.nodes.extended.AnchoringNode;

/**
 * A vector value that can be lowered to the values of the target at a position of the graph.
 */
public interface VectorLowerable {
    LoweredValue lowerAt(AnchoringNode position, TargetDescription target);

    /**
     * Lowers this value where the ends of {@code merge} meet.
     */
    LoweredValue lowerAtMerge(AbstractMergeNode merge, AnchoringNode position, TargetDescription target);
}
