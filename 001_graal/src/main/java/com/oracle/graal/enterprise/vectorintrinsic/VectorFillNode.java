/*
 * Broadcasts one scalar value into every lane of a vector, with a vector stamp built from the
 * scalar's stamp. The native fill intrinsics, one for each primitive type and one for Object,
 * create this node while the graph is built. extractElement turns it back into either the scalar
 * itself or a broadcast node of the requested length.
 */
package com.oracle.graal.enterprise.vectorintrinsic;

import com.oracle.graal.enterprise.vectornodes.GraphValue;
import com.oracle.graal.enterprise.vectornodes.VectorLeafNode;
import com.oracle.graal.enterprise.vectornodes.VectorStampable;
import com.oracle.graal.enterprise.vectornodes.VectorValueProvider;
import com.oracle.graal.enterprise.vectorplugins.VectorBroadcastNode;
import com.oracle.graal.vector.nodes.type.Vector;
import com.oracle.graal.vector.nodes.type.VectorValueStamp;

import jdk.vm.ci.meta.ConstantReflectionProvider;

import org.graalvm.compiler.graph.Node;
import org.graalvm.compiler.graph.NodeClass;
import org.graalvm.compiler.nodeinfo.NodeInfo;
import org.graalvm.compiler.nodes.NodeView;
import org.graalvm.compiler.nodes.ValueNode;
import org.graalvm.compiler.nodes.extended.GuardingNode;

@NodeInfo
public class VectorFillNode extends VectorLeafNode
        implements VectorValueProvider, VectorStampable {

    public static final NodeClass<VectorFillNode> TYPE = NodeClass.create(VectorFillNode.class);

    @Node.Input
    ValueNode value;

    public VectorFillNode(ValueNode value) {
        // The lane stamp is taken from the scalar at construction time; a later change to the
        // scalar's stamp is not reflected.
        super(TYPE, new VectorValueStamp(value.stamp(NodeView.DEFAULT)));
        this.value = value;
    }

    public ValueNode getValue() {
        return value;
    }

    @Override
    public GraphValue specialize(ValueNode nonLoop, GuardingNode block, ConstantReflectionProvider constantReflection) {
        // The arguments are ignored and the node is returned unchanged, since a broadcast of one
        // value has nothing to specialize.
        return this;
    }

    @Override
    public ValueNode extractElement(int index, int length) {
        // For 1 the plain value is returned, otherwise a broadcast of it.
        if (length != 1) {
            // Interned with unique, so repeated extraction of the same length shares one broadcast
            // node. index is not consulted, since every lane holds the same value.
            VectorBroadcastNode result = new VectorBroadcastNode(value, length);
            // A length of 4, for example, yields a four-lane broadcast of value, whichever index
            // is asked for.
            return (ValueNode) graph().unique(result);
        }

        return value;
    }

    /**
     * These methods have no Java body. Each call is replaced while the graph is built by a
     * VectorFillNode made from the argument, and the return type gives the vector's element type.
     */
    @Node.NodeIntrinsic
    public static native Vector.BooleanVector fill(boolean val);

    @Node.NodeIntrinsic
    public static native Vector.ByteVector fill(byte val);

    @Node.NodeIntrinsic
    public static native Vector.ShortVector fill(short val);

    @Node.NodeIntrinsic
    public static native Vector.CharVector fill(char val);

    @Node.NodeIntrinsic
    public static native Vector.IntVector fill(int val);

    @Node.NodeIntrinsic
    public static native Vector.LongVector fill(long val);

    @Node.NodeIntrinsic
    public static native Vector.FloatVector fill(float val);

    @Node.NodeIntrinsic
    public static native Vector.DoubleVector fill(double val);

    @Node.NodeIntrinsic
    public static native Vector.ObjectVector fill(Object val);

}
