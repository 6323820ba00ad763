/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.nodes;

import java.util.EnumMap;

import org.graalvm.word.LocationIdentity;

import jdk.vm.ci.meta.JavaKind;

/** A location known by name, such as the elements of all arrays of one kind. */
public class NamedLocationIdentity extends LocationIdentity {
    private static final EnumMap<JavaKind, NamedLocationIdentity> ARRAY_LOCATIONS = new EnumMap<>(JavaKind.class);

    static {
        for (JavaKind kind : JavaKind.values()) {
            if (kind.isPrimitive() || kind == JavaKind.Object) {
                ARRAY_LOCATIONS.put(kind, new NamedLocationIdentity("Array: " + kind.getJavaName(), false));
            }
        }
    }

    private final String name;
    private final boolean immutable;

    protected NamedLocationIdentity(String name, boolean immutable) {
        this.name = name;
        this.immutable = immutable;
    }

    public static NamedLocationIdentity mutable(String name) {
        return new NamedLocationIdentity(name, false);
    }

    public static LocationIdentity getArrayLocation(JavaKind elementKind) {
        return ARRAY_LOCATIONS.get(elementKind);
    }

    @Override
    public boolean isImmutable() {
        return immutable;
    }

    @Override
    public String toString() {
        return name + (immutable ? ":final" : "");
    }
}
