/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.core.common.type;

import jdk.vm.ci.code.CodeUtil;
import jdk.vm.ci.meta.JavaConstant;
import jdk.vm.ci.meta.JavaKind;
import jdk.vm.ci.meta.MetaAccessProvider;
import jdk.vm.ci.meta.ResolvedJavaType;

public final class StampFactory {
    private StampFactory() {
    }

    public static Stamp forVoid() {
        return VoidStamp.getInstance();
    }

    public static IntegerStamp forInteger(int bits) {
        return IntegerStamp.create(bits, CodeUtil.minValue(bits), CodeUtil.maxValue(bits));
    }

    public static Stamp forKind(JavaKind kind) {
        switch (kind) {
            case Boolean:
                return IntegerStamp.create(32, 0, 1);
            case Byte:
                return IntegerStamp.create(32, Byte.MIN_VALUE, Byte.MAX_VALUE);
            case Short:
                return IntegerStamp.create(32, Short.MIN_VALUE, Short.MAX_VALUE);
            case Char:
                return IntegerStamp.create(32, Character.MIN_VALUE, Character.MAX_VALUE);
            case Int:
                return forInteger(32);
            case Long:
                return forInteger(64);
            case Float:
                return new FloatStamp(32);
            case Double:
                return new FloatStamp(64);
            case Object:
                return object();
            case Void:
                return forVoid();
            default:
                throw new IllegalArgumentException("no stamp for " + kind);
        }
    }

    public static Stamp forConstant(JavaConstant value) {
        JavaKind kind = value.getJavaKind();
        if (kind.isNumericInteger() || kind == JavaKind.Boolean) {
            return IntegerStamp.createConstant(kind.getStackKind().getBitCount(), value.asLong());
        } else if (kind.isNumericFloat()) {
            return FloatStamp.forConstant(value);
        } else if (kind == JavaKind.Object) {
            return value.isNull() ? alwaysNull() : objectNonNull();
        }
        throw new IllegalArgumentException("no stamp for constant " + value);
    }

    public static Stamp forConstant(JavaConstant value, MetaAccessProvider metaAccess) {
        if (value.getJavaKind() == JavaKind.Object && !value.isNull() && metaAccess != null) {
            // Unlike Graal, which looks up the constant's type through metaAccess and gives an
            // exact non-null stamp of that type, this stub returns a non-null stamp with no type
            // and uses metaAccess only in the null test.
            return new ObjectStamp(null, false, true, false, false);
        }
        return forConstant(value);
    }

    public static ObjectStamp object() {
        return new ObjectStamp(null, false, false, false, false);
    }

    public static ObjectStamp objectNonNull() {
        return new ObjectStamp(null, false, true, false, false);
    }

    public static ObjectStamp alwaysNull() {
        return new ObjectStamp(null, false, false, true, false);
    }

    public static ObjectStamp object(TypeReference type) {
        return object(type, false);
    }

    public static ObjectStamp object(TypeReference type, boolean nonNull) {
        return type == null ? new ObjectStamp(null, false, nonNull, false, false) : new ObjectStamp(type.getType(), type.isExact(), nonNull, false, false);
    }

    public static ObjectStamp objectNonNull(TypeReference type) {
        return object(type, true);
    }

    public static Stamp forDeclaredType(ResolvedJavaType type, boolean nonNull) {
        if (type.getJavaKind() != JavaKind.Object) {
            return forKind(type.getJavaKind());
        }
        return new ObjectStamp(type, false, nonNull, false, false);
    }

    /** The stamp of a raw machine address. */
    public static Stamp pointer() {
        return forInteger(64);
    }

    /**
     * The assumptions are ignored here, so the stamp is never exact; Graal may use them to record
     * a leaf-type assumption and make the type exact.
     */
    public static StampPair forDeclaredType(jdk.vm.ci.meta.Assumptions assumptions, jdk.vm.ci.meta.JavaType type, boolean nonNull) {
        if (type instanceof ResolvedJavaType) {
            return StampPair.createSingle(forDeclaredType((ResolvedJavaType) type, nonNull));
        }
        return StampPair.createSingle(forKind(type.getJavaKind()));
    }
}
