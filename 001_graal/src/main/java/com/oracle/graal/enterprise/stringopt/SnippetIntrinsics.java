/*
 * Declares node intrinsics used inside snippets, and the expansion that the array intrinsics get
 * while the graph is built. Each element of a constant byte or int array becomes a constant node.
 * The elements then fill a fresh virtual array, which is committed and pushed onto the builder
 * stack as an object value. loadByte has no expansion here, because its annotation maps it
 * straight to RawLoadNode.
 */
package com.oracle.graal.enterprise.stringopt;

import java.util.Collections;

import jdk.vm.ci.meta.JavaKind;

import org.graalvm.compiler.graph.Node;
import org.graalvm.compiler.nodes.ConstantNode;
import org.graalvm.compiler.nodes.ValueNode;
import org.graalvm.compiler.nodes.extended.RawLoadNode;
import org.graalvm.compiler.nodes.graphbuilderconf.GraphBuilderContext;
import org.graalvm.compiler.nodes.virtual.AllocatedObjectNode;
import org.graalvm.compiler.nodes.virtual.CommitAllocationNode;
import org.graalvm.compiler.nodes.virtual.VirtualArrayNode;
import org.graalvm.word.LocationIdentity;

/**
 * Node intrinsics for snippets, replaced while the graph is built by the plugins that
 * SnippetPluginFactory registers: a constant array becomes a new array holding the same elements,
 * and loadByte becomes a raw load.
 */
public final class SnippetIntrinsics {

    private SnippetIntrinsics() {
    }

    @Node.NodeIntrinsic
    public static native byte[] bytes(byte[] values);

    @Node.NodeIntrinsic
    public static native int[] ints(int[] values);

    @Node.NodeIntrinsic(RawLoadNode.class)
    public static native byte loadByte(Object object, long offset, @Node.ConstantNodeParameter JavaKind kind, @Node.ConstantNodeParameter LocationIdentity locationIdentity);

    static boolean intrinsify(GraphBuilderContext b, byte[] values) {
        // One constant node per element, in index order; an empty array gives a zero-length
        // allocation.
        ValueNode[] elements = new ValueNode[values.length];
        for (int i = 0; i < values.length; i++) {
            elements[i] = ConstantNode.forByte(values[i], b.getGraph());
        }
        return pushArray(b, JavaKind.Byte, elements);
    }

    static boolean intrinsify(GraphBuilderContext b, int[] values) {
        ValueNode[] elements = new ValueNode[values.length];
        for (int i = 0; i < values.length; i++) {
            elements[i] = ConstantNode.forInt(values[i], b.getGraph());
        }
        return pushArray(b, JavaKind.Int, elements);
    }

    /**
     * Pushes a new array of the elements as a virtual array committed in one allocation, so that
     * escape analysis sees each element.
     */
    private static boolean pushArray(GraphBuilderContext b, JavaKind kind, ValueNode[] elements) {
        VirtualArrayNode array = b.getGraph().add(new VirtualArrayNode(b.getMetaAccess().lookupJavaType(kind.toJavaClass()), elements.length));
        // b.add places the commit in the fixed control flow, while the virtual array is only added
        // to the graph as the description of the object.
        CommitAllocationNode commit = b.add(new CommitAllocationNode());
        commit.getVirtualObjects().add(array);
        // The commit keeps parallel lists: the field values of every virtual object in order, one
        // lock list per object (empty here) and one ensureVirtual flag per object. All three must
        // line up with the single virtual array added above.
        Collections.addAll(commit.getValues(), elements);
        commit.addLocks(Collections.emptyList());
        commit.getEnsureVirtual().add(false);
        AllocatedObjectNode allocated = new AllocatedObjectNode(array);
        allocated.setCommit(commit);
        // Returning true tells the builder that the intrinsic call was fully replaced by the
        // pushed value.
        b.addPush(JavaKind.Object, allocated);
        return true;
    }
}
