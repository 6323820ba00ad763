/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.graph;

/** Union-find over the nodes of a graph. */
public class NodeUnionFind {
    private final NodeMap<Node> parent;

    public NodeUnionFind(Graph graph) {
        this.parent = new NodeMap<>(graph);
    }

    public Node find(Node node) {
        Node p = parent.get(node);
        if (p == null || p == node) {
            return node;
        }
        Node root = find(p);
        parent.set(node, root);
        return root;
    }

    public Node union(Node a, Node b) {
        Node ra = find(a);
        Node rb = find(b);
        if (ra != rb) {
            parent.set(rb, ra);
        }
        return ra;
    }
}
