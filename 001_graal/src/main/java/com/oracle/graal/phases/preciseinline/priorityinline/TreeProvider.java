package com.oracle.graal.phases.preciseinline.priorityinline;

import java.util.List;

import jdk.vm.ci.meta.ResolvedJavaMethod;

/**
 * Supplies the tree of methods explored for inlining, starting from one root node; children are
 * looked up per graph entry.
 */
public interface TreeProvider {

    /**
     * Returns the root node of the inlining tree.
     */
    TreeNode getTree();

    /**
     * A node of the inlining tree. It represents a method that is explored to be inlined.
     */
    interface TreeNode {

        /**
         * Returns the list of the children nodes for the given graph entry.
         */
        List<TreeNode> getChildren(int graphEntry);

        /**
         * Return the actual method.
         */
        ResolvedJavaMethod getMethod();

    }

}
