/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.core.common;

import jdk.vm.ci.code.Architecture;
import jdk.vm.ci.meta.JavaKind;
import jdk.vm.ci.meta.PlatformKind;
import jdk.vm.ci.meta.Value;
import jdk.vm.ci.meta.ValueKind;

/** The kind of a LIR value: its platform kind, and whether it holds an object reference. */
public final class LIRKind extends ValueKind<LIRKind> {
    public static final LIRKind Illegal = new LIRKind(ValueKind.Illegal.getPlatformKind(), false);

    private final boolean reference;

    private LIRKind(PlatformKind platformKind, boolean reference) {
        super(platformKind);
        this.reference = reference;
    }

    public static LIRKind value(PlatformKind platformKind) {
        return new LIRKind(platformKind, false);
    }

    public static LIRKind reference(PlatformKind platformKind) {
        return new LIRKind(platformKind, true);
    }

    /**
     * This gives the same kind as reference, with no compressed marker, whereas Graal's LIRKind
     * can tell compressed references apart.
     */
    public static LIRKind compressedReference(PlatformKind platformKind) {
        return new LIRKind(platformKind, true);
    }

    public static LIRKind fromJavaKind(Architecture arch, JavaKind javaKind) {
        PlatformKind kind = arch.getPlatformKind(javaKind);
        return javaKind.isObject() ? reference(kind) : value(kind);
    }

    /** The kind of a value computed from the given inputs: a reference if any input is one. */
    public static LIRKind combine(Value... inputs) {
        for (Value v : inputs) {
            if (v.getValueKind() instanceof LIRKind && ((LIRKind) v.getValueKind()).isValue() == false) {
                return (LIRKind) v.getValueKind();
            }
        }
        return value(inputs[0].getPlatformKind());
    }

    public boolean isValue() {
        return !reference;
    }

    /** The kind of a vector of the given platform kind whose lanes each hold a value of this kind. */
    public LIRKind repeat(PlatformKind newPlatformKind) {
        return new LIRKind(newPlatformKind, reference);
    }

    @Override
    public LIRKind changeType(PlatformKind newPlatformKind) {
        return new LIRKind(newPlatformKind, reference);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof LIRKind && ((LIRKind) obj).getPlatformKind() == getPlatformKind() && ((LIRKind) obj).reference == reference;
    }

    @Override
    public int hashCode() {
        return getPlatformKind().hashCode() * 2 + (reference ? 1 : 0);
    }

    @Override
    public String toString() {
        return getPlatformKind().name() + (reference ? "[ref]" : "");
    }
}
