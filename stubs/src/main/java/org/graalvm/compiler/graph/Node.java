/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.graph;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.graalvm.compiler.debug.DebugCloseable;
import org.graalvm.compiler.graph.iterators.NodeIterable;
import org.graalvm.compiler.nodeinfo.InputType;
import org.graalvm.compiler.nodeinfo.NodeCycles;
import org.graalvm.compiler.nodeinfo.NodeSize;
import org.graalvm.compiler.nodeinfo.Verbosity;

/**
 * A node of a graph. Its edges are the fields annotated with {@link Input}, {@link OptionalInput} and
 * {@link Successor}, found by its {@link NodeClass}; a node keeps the list of the nodes that use it.
 */
public abstract class Node implements Cloneable, NodeInterface {
    static final int INITIAL_ID = -1;
    static final int DELETED_ID = -2;

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface Input {
        InputType value() default InputType.Value;
    }

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface OptionalInput {
        InputType value() default InputType.Value;
    }

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface Successor {
    }

    /** Marks a method whose calls the graph builder turns into a node of the given class. */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    public @interface NodeIntrinsic {
        Class<?> value() default NodeIntrinsic.class;

        boolean setStampFromReturnType() default false;

        boolean hasSideEffect() default false;
    }

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.PARAMETER)
    public @interface ConstantNodeParameter {
    }

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.PARAMETER)
    public @interface InjectedNodeParameter {
    }

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.TYPE)
    public @interface NodeIntrinsicFactory {
    }

    /** Nodes of this kind with equal data and inputs are interchangeable (global value numbering). */
    public interface ValueNumberable {
    }

    private final NodeClass<? extends Node> nodeClass;
    Graph graph;
    int id = INITIAL_ID;
    Node predecessor;
    ArrayList<Node> usages = new ArrayList<>(2);
    private NodeSourcePosition sourcePosition;

    protected Node(NodeClass<? extends Node> c) {
        this.nodeClass = c == null ? NodeClass.get(getClass()) : c;
    }

    @SuppressWarnings("unchecked")
    public NodeClass<? extends Node> getNodeClass() {
        return nodeClass;
    }

    @Override
    public Node asNode() {
        return this;
    }

    public Graph graph() {
        return graph;
    }

    public org.graalvm.compiler.debug.DebugContext getDebug() {
        return graph.getDebug();
    }

    public int getId() {
        return id;
    }

    public boolean isAlive() {
        return id >= 0;
    }

    public boolean isDeleted() {
        return id == DELETED_ID;
    }

    public void markDeleted() {
        if (graph != null && id >= 0) {
            graph.unregister(this);
        }
        id = DELETED_ID;
    }

    public NodeIterable<Node> inputs() {
        return nodeClass.inputs(this);
    }

    public NodeIterable<Node> successors() {
        return nodeClass.successors(this);
    }

    public Iterable<Position> inputPositions() {
        return nodeClass.inputPositions(this);
    }

    public Iterable<Position> successorPositions() {
        return nodeClass.successorPositions(this);
    }

    /**
     * Returns a snapshot copy, so usages added or removed while iterating are not seen; Graal's
     * Node.usages() walks the live usage list.
     */
    public NodeIterable<Node> usages() {
        List<Node> copy = new ArrayList<>(usages);
        return copy::iterator;
    }

    public NodeIterable<? extends Node> cfgPredecessors() {
        List<Node> list = new ArrayList<>(1);
        if (predecessor != null) {
            list.add(predecessor);
        }
        return list::iterator;
    }

    public NodeIterable<? extends Node> cfgSuccessors() {
        return successors();
    }

    public Node predecessor() {
        return predecessor;
    }

    public boolean hasUsages() {
        return !usages.isEmpty();
    }

    public boolean hasNoUsages() {
        return usages.isEmpty();
    }

    public int getUsageCount() {
        return usages.size();
    }

    public boolean hasExactlyOneUsage() {
        return usages.size() == 1;
    }

    public boolean hasMoreThanOneUsage() {
        return usages.size() > 1;
    }

    public Node singleUsage() {
        return usages.size() == 1 ? usages.get(0) : null;
    }

    void addUsage(Node node) {
        usages.add(node);
    }

    public boolean removeUsage(Node node) {
        boolean removed = usages.remove(node);
        if (removed && usages.isEmpty() && graph != null) {
            graph.usagesDroppedToZero(this);
        }
        return removed;
    }

    /** Keeps the usage lists right when an input edge of this node changes from old to new. */
    protected void updateUsages(Node oldInput, Node newInput) {
        if (oldInput == newInput || !isAlive()) {
            return;
        }
        if (oldInput != null) {
            oldInput.removeUsage(this);
        }
        if (newInput != null) {
            newInput.addUsage(this);
        }
        if (graph != null) {
            graph.inputChanged(this);
        }
    }

    protected void updateUsagesInterface(NodeInterface oldInput, NodeInterface newInput) {
        updateUsages(oldInput == null ? null : oldInput.asNode(), newInput == null ? null : newInput.asNode());
    }

    protected void updatePredecessor(Node oldSuccessor, Node newSuccessor) {
        if (oldSuccessor == newSuccessor) {
            return;
        }
        if (oldSuccessor != null && oldSuccessor.predecessor == this) {
            oldSuccessor.predecessor = null;
        }
        if (newSuccessor != null && isAlive()) {
            newSuccessor.predecessor = this;
        }
    }

    public void replaceAtUsages(Node other) {
        replaceAtUsages(other, n -> true);
    }

    public void replaceAtUsages(Node other, InputType type) {
        for (Node usage : new ArrayList<>(usages)) {
            for (Position pos : usage.inputPositions()) {
                if (pos.getInputType() == type && pos.get(usage) == this) {
                    pos.set(usage, other);
                }
            }
        }
    }

    public void replaceAtUsages(Node other, Predicate<Node> filter) {
        assert other != this;
        for (Node usage : new ArrayList<>(usages)) {
            if (filter.test(usage)) {
                usage.replaceAllInputs(this, other);
            }
        }
    }

    public void replaceAtUsagesAndDelete(Node other) {
        replaceAtUsages(other);
        safeDelete();
    }

    public void replaceAndDelete(Node other) {
        replaceAtUsages(other);
        replaceAtPredecessor(other);
        safeDelete();
    }

    public void replaceAtPredecessor(Node other) {
        if (predecessor != null) {
            predecessor.replaceFirstSuccessor(this, other);
        }
    }

    public boolean replaceFirstInput(Node oldInput, Node newInput) {
        for (Position pos : inputPositions()) {
            if (pos.get(this) == oldInput) {
                pos.set(this, newInput);
                return true;
            }
        }
        return false;
    }

    public void replaceAllInputs(Node oldInput, Node newInput) {
        for (Position pos : inputPositions()) {
            if (pos.get(this) == oldInput) {
                pos.set(this, newInput);
            }
        }
    }

    public boolean replaceFirstSuccessor(Node oldSuccessor, Node newSuccessor) {
        for (Position pos : successorPositions()) {
            if (pos.get(this) == oldSuccessor) {
                pos.set(this, newSuccessor);
                return true;
            }
        }
        return false;
    }

    public void clearInputs() {
        for (Position pos : inputPositions()) {
            pos.clear(this);
        }
    }

    public void clearSuccessors() {
        for (Position pos : successorPositions()) {
            pos.clear(this);
        }
    }

    /**
     * Deletes a node that no live node uses any more. A node marked deleted before is still listed
     * as a usage of its inputs, which is undone here.
     */
    public void safeDelete() {
        assert usages.stream().noneMatch(Node::isAlive) : "deleting " + this + " with usages " + usages;
        if (isDeleted()) {
            for (Node input : inputs()) {
                input.removeUsage(this);
            }
        }
        clearInputs();
        clearSuccessors();
        if (predecessor != null) {
            predecessor.replaceFirstSuccessor(this, null);
        }
        markDeleted();
    }

    /** Copies this node with the same inputs and no successors, adding the copy to the graph if asked. */
    public Node copyWithInputs(boolean insertIntoGraph) {
        // clone ignores its graph argument here, so this explicit add is the only step that puts
        // the copy into the graph.
        Node copy = clone(insertIntoGraph ? graph : null);
        if (insertIntoGraph) {
            graph.add(copy);
        }
        return copy;
    }

    /** A copy of this node that belongs to no graph yet, with its input lists copied and no successors. */
    public Node clone(Graph into) {
        // The graph argument is ignored here: the copy joins no graph and initCopy empties its
        // successors, whereas Graal's Node.clone(Graph) registers the copy in the given graph.
        Node copy;
        try {
            copy = (Node) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
        copy.usages = new ArrayList<>(2);
        copy.graph = null;
        copy.id = INITIAL_ID;
        copy.predecessor = null;
        copy.nodeClass.initCopy(copy);
        copy.afterClone(this);
        return copy;
    }

    /** Called on a copy made by {@link #clone}, with the node it was copied from. */
    protected void afterClone(@SuppressWarnings("unused") Node other) {
    }

    /** True if the data (non-edge) fields of this node equal those of the other node. */
    public boolean valueEquals(Node other) {
        return nodeClass == other.nodeClass && nodeClass.dataEquals(this, other);
    }

    public boolean dataFlowEquals(Node other) {
        return valueEquals(other) && nodeClass.inputsEqual(this, other);
    }

    /** Checks the node's own invariants; a node without any has nothing to check. */
    public boolean verify() {
        // Checks nothing and always returns true; Graal's Node.verify() also checks the node's
        // edges and usages.
        return true;
    }

    public NodeSize estimatedNodeSize() {
        return nodeClass.size();
    }

    public NodeCycles estimatedNodeCycles() {
        return nodeClass.cycles();
    }

    public NodeSourcePosition getNodeSourcePosition() {
        // sourcePosition is private and never assigned in this class, so this always returns null;
        // Graal's Node has a setter for it.
        return sourcePosition;
    }

    public void clearNodeSourcePosition() {
        this.sourcePosition = null;
    }

    /** Adds the properties a graph dump shows for this node to the map (a new one if null) and returns it. */
    public Map<Object, Object> getDebugProperties(Map<Object, Object> map) {
        // Only the id is put in the map; Graal's Node also adds the node's data fields.
        Map<Object, Object> properties = map == null ? new HashMap<>() : map;
        properties.put("id", id);
        return properties;
    }

    public DebugCloseable withNodeSourcePosition() {
        // Always returns a closeable that does nothing, so nodes created in its scope get no
        // source position; in Graal it makes this node's position the graph's current one.
        return DebugCloseable.VOID_CLOSEABLE;
    }

    public String toString(Verbosity verbosity) {
        switch (verbosity) {
            case Id:
                return Integer.toString(id);
            case Name:
                return nodeClass.shortName();
            default:
                return id + "|" + nodeClass.shortName() + (verbosity == Verbosity.All ? " " + nodeClass.dataString(this) : "");
        }
    }

    @Override
    public String toString() {
        return toString(Verbosity.Short);
    }
}
