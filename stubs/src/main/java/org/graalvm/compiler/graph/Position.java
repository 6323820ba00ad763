/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.graph;

import org.graalvm.compiler.nodeinfo.InputType;

/** One slot of an edge: a field, and an index for list fields. */
public final class Position {
    private final NodeClass.Edge edge;
    private final int index;
    private final boolean input;

    Position(NodeClass.Edge edge, int index, boolean input) {
        this.edge = edge;
        this.index = index;
        this.input = input;
    }

    public Node get(Node node) {
        Object value = edge.read(node);
        if (index >= 0) {
            return ((NodeList<?>) value).get(index);
        }
        return value == null ? null : ((NodeInterface) value).asNode();
    }

    /** Sets the slot, keeping usages or predecessors right. */
    public void set(Node node, Node value) {
        if (index >= 0) {
            @SuppressWarnings("unchecked")
            NodeList<Node> list = (NodeList<Node>) edge.read(node);
            list.set(index, value);
            return;
        }
        Node old = get(node);
        edge.write(node, value);
        if (input) {
            node.updateUsages(old, value);
        } else {
            node.updatePredecessor(old, value);
        }
    }

    void clear(Node node) {
        set(node, null);
    }

    public InputType getInputType() {
        return edge.type;
    }

    public String getName() {
        return edge.field.getName();
    }

    @Override
    public String toString() {
        return getName() + (index >= 0 ? "[" + index + "]" : "");
    }
}
