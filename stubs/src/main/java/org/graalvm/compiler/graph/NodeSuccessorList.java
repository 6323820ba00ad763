/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.graph;

/** A list of successors; each change updates the predecessor of the old and new successor. */
public final class NodeSuccessorList<T extends Node> extends NodeList<T> {
    public NodeSuccessorList(Node self, int initialSize) {
        super(self, initialSize);
    }

    @Override
    protected void update(T oldNode, T newNode) {
        self.updatePredecessor(oldNode, newNode);
    }

    @Override
    NodeList<T> copyFor(Node owner) {
        return new NodeSuccessorList<>(owner, 0);
    }

    @Override
    NodeList<T> emptyCopyFor(Node owner) {
        return new NodeSuccessorList<>(owner, size());
    }
}
