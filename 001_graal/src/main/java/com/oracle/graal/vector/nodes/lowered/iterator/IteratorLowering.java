/*
 * Packs a vector node, an optional merge, an anchoring position and a target into an immutable
 * LoweredValue. The two factories differ only in whether the merge is set. LoweredNode is private,
 * so callers see only the empty LoweredValue interface. Its one behavior is toString, which
 * reports all four parts.
 */
package com.oracle.graal.vector.nodes.lowered.iterator;

import jdk.vm.ci.code.TargetDescription;

import org.graalvm.compiler.nodes.AbstractMergeNode;
import org.graalvm.compiler.nodes.ValueNode;
import org.graalvm.compiler.nodes.extended.AnchoringNode;

/**
 * Lowering of a vector node that has no lowering of its own: its lowered value is the node itself,
 * taken at the position where it is used (and where the ends of a merge meet, for a value used at
 * a merge), for the given target.
 */
public final class IteratorLowering {
    private IteratorLowering() {
    }

    public static LoweredValue lowerNodeAt(ValueNode node, AnchoringNode position, TargetDescription target) {
        // A null merge marks a value that is not taken at a merge, and toString then leaves out
        // the merge part.
        return new LoweredNode(node, null, position, target);
    }

    public static LoweredValue lowerNodeAtMerge(ValueNode node, AbstractMergeNode merge, AnchoringNode position, TargetDescription target) {
        return new LoweredNode(node, merge, position, target);
    }

    private static final class LoweredNode implements LoweredValue {
        private final ValueNode node;
        private final AbstractMergeNode merge;
        private final AnchoringNode position;
        private final TargetDescription target;

        LoweredNode(ValueNode node, AbstractMergeNode merge, AnchoringNode position, TargetDescription target) {
            this.node = node;
            this.merge = merge;
            this.position = position;
            this.target = target;
        }

        @Override
        public String toString() {
            // A null node or position prints as "null", but a null target throws
            // NullPointerException when its arch is read.
            return node + (merge != null ? " at merge " + merge : "") + " at " + position + " for " + target.arch.getName();
        }
    }
}
