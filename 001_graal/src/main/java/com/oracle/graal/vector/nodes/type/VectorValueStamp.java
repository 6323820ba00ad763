/*
 * Lifts the stamp operations onto a single element stamp. meet, join, unrestricted and constant
 * each wrap the element stamp's own result in a new VectorValueStamp. Compatibility, hasValues,
 * equality and the hash all delegate to the element stamp. At the Java level the value is an
 * Object. Asking for an LIR kind always fails, because no lane count is recorded.
 */
package com.oracle.graal.vector.nodes.type;

import jdk.vm.ci.meta.Constant;
import jdk.vm.ci.meta.JavaKind;
import jdk.vm.ci.meta.MetaAccessProvider;
import jdk.vm.ci.meta.ResolvedJavaType;

import org.graalvm.compiler.core.common.LIRKind;
import org.graalvm.compiler.core.common.spi.LIRKindTool;
import org.graalvm.compiler.core.common.type.Stamp;
import org.graalvm.compiler.debug.GraalError;

/**
 * The stamp of a vector value whose lanes all have one element stamp and whose lane count is not
 * fixed yet. Meet and join work on the element stamps.
 */
public final class VectorValueStamp extends Stamp {
    private final Stamp elementStamp;

    public VectorValueStamp(Stamp elementStamp) {
        this.elementStamp = elementStamp;
    }

    public Stamp getElementStamp() {
        return elementStamp;
    }

    @Override
    public ResolvedJavaType javaType(MetaAccessProvider metaAccess) {
        // At the Java level a vector is a reference.
        return metaAccess.lookupJavaType(Object.class);
    }

    @Override
    public JavaKind getStackKind() {
        return JavaKind.Object;
    }

    @Override
    public LIRKind getLIRKind(LIRKindTool tool) {
        throw GraalError.shouldNotReachHere("a vector of unknown length has no LIR kind: " + this);
    }

    @Override
    public Stamp meet(Stamp other) {
        // The other stamp must be a VectorValueStamp, or the cast throws ClassCastException;
        // isCompatible returns false for that case instead. join below has the same precondition.
        return new VectorValueStamp(elementStamp.meet(((VectorValueStamp) other).elementStamp));
    }

    @Override
    public Stamp join(Stamp other) {
        return new VectorValueStamp(elementStamp.join(((VectorValueStamp) other).elementStamp));
    }

    @Override
    public Stamp unrestricted() {
        return new VectorValueStamp(elementStamp.unrestricted());
    }

    @Override
    public Stamp constant(Constant c, MetaAccessProvider meta) {
        // The constant is handed to the element stamp, and only the resulting element stamp is
        // kept; no lane count is recorded.
        return new VectorValueStamp(elementStamp.constant(c, meta));
    }

    @Override
    public boolean isCompatible(Stamp other) {
        return other instanceof VectorValueStamp && elementStamp.isCompatible(((VectorValueStamp) other).elementStamp);
    }

    @Override
    public boolean hasValues() {
        // An element stamp with no values makes the vector stamp empty as well.
        return elementStamp.hasValues();
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof VectorValueStamp && elementStamp.equals(((VectorValueStamp) obj).elementStamp);
    }

    @Override
    public int hashCode() {
        // This agrees with equals, which compares only the element stamps. For example, an element
        // hash of 2 gives 2 * 31 + 7 = 69.
        return elementStamp.hashCode() * 31 + 7;
    }

    @Override
    public String toString() {
        return "vector<" + elementStamp + ">";
    }
}
