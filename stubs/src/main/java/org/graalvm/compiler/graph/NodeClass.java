/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.graph;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import org.graalvm.compiler.graph.iterators.NodeIterable;
import org.graalvm.compiler.nodeinfo.InputType;
import org.graalvm.compiler.nodeinfo.NodeCycles;
import org.graalvm.compiler.nodeinfo.NodeInfo;
import org.graalvm.compiler.nodeinfo.NodeSize;

/**
 * What a node class looks like: its input, successor and data fields, found by reflection, and the
 * costs its {@link NodeInfo} declares.
 */
public final class NodeClass<T> {
    private static final ClassValue<NodeClass<?>> CLASSES = new ClassValue<NodeClass<?>>() {
        @Override
        protected NodeClass<?> computeValue(Class<?> type) {
            return new NodeClass<>(type);
        }
    };

    /** One edge field; {@code list} tells whether it holds a {@link NodeList}. */
    static final class Edge {
        final Field field;
        final boolean list;
        final InputType type;

        Edge(Field field, InputType type) {
            this.field = field;
            this.list = NodeList.class.isAssignableFrom(field.getType());
            this.type = type;
            field.setAccessible(true);
        }

        Object read(Node node) {
            try {
                return field.get(node);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }

        void write(Node node, Object value) {
            try {
                field.set(node, value);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private final Class<T> clazz;
    final List<Edge> inputs = new ArrayList<>();
    final List<Edge> successors = new ArrayList<>();
    private final List<Field> data = new ArrayList<>();
    private final NodeCycles cycles;
    private final NodeSize size;
    private final String shortName;
    private final String nameTemplate;

    private NodeClass(Class<T> clazz) {
        this.clazz = clazz;
        List<Class<?>> hierarchy = new ArrayList<>();
        for (Class<?> c = clazz; c != null && c != Node.class && c != Object.class; c = c.getSuperclass()) {
            hierarchy.add(0, c);
        }
        for (Class<?> c : hierarchy) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers())) {
                    continue;
                }
                Node.Input input = f.getAnnotation(Node.Input.class);
                Node.OptionalInput optional = f.getAnnotation(Node.OptionalInput.class);
                if (input != null) {
                    inputs.add(new Edge(f, input.value()));
                } else if (optional != null) {
                    inputs.add(new Edge(f, optional.value()));
                } else if (f.getAnnotation(Node.Successor.class) != null) {
                    successors.add(new Edge(f, null));
                } else if (!f.isSynthetic() && !Modifier.isTransient(f.getModifiers())) {
                    f.setAccessible(true);
                    data.add(f);
                }
            }
        }
        NodeCycles c = NodeCycles.CYCLES_UNSET;
        NodeSize s = NodeSize.SIZE_UNSET;
        String name = "";
        String template = "";
        for (Class<?> k = clazz; k != null && k != Object.class; k = k.getSuperclass()) {
            NodeInfo info = k.getAnnotation(NodeInfo.class);
            if (info != null) {
                if (c == NodeCycles.CYCLES_UNSET) {
                    c = info.cycles();
                }
                if (s == NodeSize.SIZE_UNSET) {
                    s = info.size();
                }
                if (name.isEmpty()) {
                    name = info.shortName();
                }
                if (template.isEmpty()) {
                    template = info.nameTemplate();
                }
            }
        }
        this.cycles = c;
        this.size = s;
        String simple = clazz.getSimpleName();
        // Any simple name longer than four characters that ends in Node loses that suffix, so
        // StartNode gives Start; the host's NodeClass keeps StartNode and EndNode whole.
        this.shortName = !name.isEmpty() ? name : simple.endsWith("Node") && simple.length() > 4 ? simple.substring(0, simple.length() - 4) : simple;
        this.nameTemplate = template;
    }

    public static <T> NodeClass<T> create(Class<T> clazz) {
        // Returns the one instance cached per class, just as get does; the host's create builds a
        // new NodeClass on each call and asserts that none exists yet.
        return get(clazz);
    }

    @SuppressWarnings("unchecked")
    public static <T> NodeClass<T> get(Class<T> clazz) {
        return (NodeClass<T>) CLASSES.get(clazz);
    }

    public Class<T> getJavaClass() {
        return clazz;
    }

    public String shortName() {
        return shortName;
    }

    public String getNameTemplate() {
        return nameTemplate;
    }

    public NodeCycles cycles() {
        return cycles;
    }

    public NodeSize size() {
        return size;
    }

    public boolean valueNumberable() {
        return Node.ValueNumberable.class.isAssignableFrom(clazz);
    }

    Iterable<Position> inputPositions(Node node) {
        return positions(node, inputs, true);
    }

    Iterable<Position> successorPositions(Node node) {
        return positions(node, successors, false);
    }

    private static Iterable<Position> positions(Node node, List<Edge> edges, boolean input) {
        List<Position> result = new ArrayList<>();
        for (Edge e : edges) {
            if (e.list) {
                NodeList<?> list = (NodeList<?>) e.read(node);
                if (list != null) {
                    for (int i = 0; i < list.size(); i++) {
                        result.add(new Position(e, i, input));
                    }
                }
            } else {
                result.add(new Position(e, -1, input));
            }
        }
        return result;
    }

    NodeIterable<Node> inputs(Node node) {
        return edgeValues(node, inputs);
    }

    NodeIterable<Node> successors(Node node) {
        return edgeValues(node, successors);
    }

    private static NodeIterable<Node> edgeValues(Node node, List<Edge> edges) {
        List<Node> result = new ArrayList<>();
        for (Edge e : edges) {
            Object value = e.read(node);
            if (e.list) {
                if (value != null) {
                    for (Node n : (NodeList<?>) value) {
                        if (n != null) {
                            result.add(n);
                        }
                    }
                }
            } else if (value != null) {
                result.add(((NodeInterface) value).asNode());
            }
        }
        return result::iterator;
    }

    /** Gives a copy its own input lists and no successors. */
    void initCopy(Node copy) {
        for (Edge e : inputs) {
            if (e.list) {
                NodeList<?> list = (NodeList<?>) e.read(copy);
                if (list != null) {
                    e.write(copy, list.copyFor(copy));
                }
            }
        }
        for (Edge e : successors) {
            e.write(copy, e.list ? ((NodeList<?>) e.read(copy)).emptyCopyFor(copy) : null);
        }
    }

    boolean dataEquals(Node a, Node b) {
        for (Field f : data) {
            try {
                Object x = f.get(a);
                Object y = f.get(b);
                if (x != null && x.getClass().isArray()) {
                    if (!Objects.deepEquals(x, y)) {
                        return false;
                    }
                } else if (!Objects.equals(x, y)) {
                    return false;
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return true;
    }

    boolean inputsEqual(Node a, Node b) {
        Iterator<Position> pa = inputPositions(a).iterator();
        Iterator<Position> pb = inputPositions(b).iterator();
        while (pa.hasNext() && pb.hasNext()) {
            if (pa.next().get(a) != pb.next().get(b)) {
                return false;
            }
        }
        return !pa.hasNext() && !pb.hasNext();
    }

    String dataString(Node n) {
        StringBuilder sb = new StringBuilder();
        for (Field f : data) {
            try {
                sb.append(f.getName()).append('=').append(f.get(n)).append(' ');
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return sb.toString().trim();
    }

    @Override
    public String toString() {
        return "NodeClass<" + clazz.getSimpleName() + ">";
    }
}
