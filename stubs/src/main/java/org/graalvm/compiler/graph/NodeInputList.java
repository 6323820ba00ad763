/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.graph;

import java.util.Collection;

/** A list of inputs; each change updates the usages of the old and new input. */
public final class NodeInputList<T extends Node> extends NodeList<T> {
    public NodeInputList(Node self) {
        super(self);
    }

    public NodeInputList(Node self, T[] elements) {
        super(self, elements);
    }

    public NodeInputList(Node self, Collection<? extends NodeInterface> elements) {
        super(self, elements);
    }

    @Override
    protected void update(T oldNode, T newNode) {
        self.updateUsages(oldNode, newNode);
    }

    @Override
    NodeList<T> copyFor(Node owner) {
        return new NodeInputList<>(owner, elements());
    }

    @Override
    NodeList<T> emptyCopyFor(Node owner) {
        return new NodeInputList<>(owner);
    }
}
