/*
 * Holds nine empty marker classes, one per element kind, including boolean and Object. They sit
 * inside a holder class that cannot be instantiated. None has fields or methods, so only their
 * identity as Java types matters.
 */
package com.oracle.graal.vector.nodes.type;

/**
 * The Java-level types of vector values, one per element kind. They appear only in the signatures
 * of node intrinsics, whose calls are replaced by vector nodes while the graph is built.
 */
public final class Vector {
    private Vector() {
    }

    public static final class BooleanVector {
    }

    public static final class ByteVector {
    }

    public static final class ShortVector {
    }

    public static final class CharVector {
    }

    public static final class IntVector {
    }

    public static final class LongVector {
    }

    public static final class FloatVector {
    }

    public static final class DoubleVector {
    }

    public static final class ObjectVector {
    }
}
