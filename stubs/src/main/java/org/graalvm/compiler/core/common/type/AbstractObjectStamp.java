/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.core.common.type;

import java.util.Objects;

import jdk.vm.ci.meta.Constant;
import jdk.vm.ci.meta.JavaKind;
import jdk.vm.ci.meta.MetaAccessProvider;
import jdk.vm.ci.meta.ResolvedJavaType;

/** A stamp of object references: an upper bound of their type, and null-ness. */
public abstract class AbstractObjectStamp extends AbstractPointerStamp {
    private final ResolvedJavaType type;
    private final boolean exactType;
    private final boolean alwaysArray;

    protected AbstractObjectStamp(ResolvedJavaType type, boolean exactType, boolean nonNull, boolean alwaysNull, boolean alwaysArray) {
        super(nonNull, alwaysNull);
        this.type = type;
        this.exactType = exactType;
        this.alwaysArray = alwaysArray;
    }

    protected abstract AbstractObjectStamp copyWith(ResolvedJavaType newType, boolean newExactType, boolean newNonNull, boolean newAlwaysNull, boolean newAlwaysArray);

    public ResolvedJavaType type() {
        return type;
    }

    public boolean isExactType() {
        return exactType && type != null;
    }

    public boolean isAlwaysArray() {
        return alwaysArray || (type != null && type.isArray());
    }

    @Override
    public ResolvedJavaType javaType(MetaAccessProvider metaAccess) {
        return type != null ? type : metaAccess.lookupJavaType(Object.class);
    }

    @Override
    public JavaKind getStackKind() {
        return JavaKind.Object;
    }

    @Override
    public boolean hasValues() {
        return !(nonNull() && alwaysNull());
    }

    @Override
    public Stamp meet(Stamp other) {
        AbstractObjectStamp o = (AbstractObjectStamp) other;
        ResolvedJavaType t;
        if (type == null || o.type == null) {
            t = null;
        } else if (type.isAssignableFrom(o.type)) {
            t = type;
        } else if (o.type.isAssignableFrom(type)) {
            t = o.type;
        } else {
            t = type.findLeastCommonAncestor(o.type);
        }
        boolean exact = exactType && o.exactType && Objects.equals(type, o.type);
        return copyWith(t, exact, nonNull() && o.nonNull(), alwaysNull() && o.alwaysNull(), alwaysArray && o.alwaysArray);
    }

    @Override
    public Stamp join(Stamp other) {
        AbstractObjectStamp o = (AbstractObjectStamp) other;
        ResolvedJavaType t = type;
        boolean exact = exactType;
        if (t == null || (o.type != null && t.isAssignableFrom(o.type))) {
            t = o.type;
            exact = o.exactType || (exactType && Objects.equals(type, o.type));
        }
        return copyWith(t, exact, nonNull() || o.nonNull(), alwaysNull() || o.alwaysNull(), alwaysArray || o.alwaysArray);
    }

    @Override
    public Stamp constant(Constant c, MetaAccessProvider meta) {
        // The stamp keeps its own type and exactness here, whereas Graal's object stamp takes the
        // constant object's own exact type.
        return copyWith(type, exactType, !c.isDefaultForKind(), c.isDefaultForKind(), alwaysArray);
    }

    @Override
    public boolean isCompatible(Stamp other) {
        return other instanceof AbstractObjectStamp;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        AbstractObjectStamp o = (AbstractObjectStamp) obj;
        return Objects.equals(type, o.type) && exactType == o.exactType && nonNull() == o.nonNull() && alwaysNull() == o.alwaysNull() && alwaysArray == o.alwaysArray;
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, exactType, nonNull(), alwaysNull(), alwaysArray);
    }

    @Override
    public String toString() {
        return "a" + (nonNull() ? "!" : "") + (alwaysNull() ? " NULL" : "") + (exactType ? "#" : "") + (type != null ? type.toJavaName() : "-");
    }
}
