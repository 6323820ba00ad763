/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.nodes.spi;

import org.graalvm.compiler.graph.Node;

/** A node that may replace itself by a simpler one; the canonicalizer asks it. */
public interface Canonicalizable {
    Node canonical(CanonicalizerTool tool);

    /** A node with one input, canonicalized with a possibly different value of that input. */
    interface Unary<T extends Node> extends Canonicalizable {
        Node canonical(CanonicalizerTool tool, T forValue);

        T getValue();

        @Override
        default Node canonical(CanonicalizerTool tool) {
            return canonical(tool, getValue());
        }
    }

    /** A node with two inputs, canonicalized with possibly different values of them. */
    interface Binary<T extends Node> extends Canonicalizable {
        Node canonical(CanonicalizerTool tool, T forX, T forY);

        T getX();

        T getY();

        @Override
        default Node canonical(CanonicalizerTool tool) {
            return canonical(tool, getX(), getY());
        }
    }

    interface Ternary<T extends Node> extends Canonicalizable {
        Node canonical(CanonicalizerTool tool, T forX, T forY, T forZ);

        T getX();

        T getY();

        T getZ();

        @Override
        default Node canonical(CanonicalizerTool tool) {
            return canonical(tool, getX(), getY(), getZ());
        }
    }
}
