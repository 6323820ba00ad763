/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.core.common.type;

import org.graalvm.compiler.core.common.LIRKind;
import org.graalvm.compiler.core.common.spi.LIRKindTool;

import jdk.vm.ci.meta.Constant;
import jdk.vm.ci.meta.JavaKind;
import jdk.vm.ci.meta.MetaAccessProvider;
import jdk.vm.ci.meta.ResolvedJavaType;

/** What is known about the values a node can produce. */
public abstract class Stamp {
    protected Stamp() {
    }

    public abstract ResolvedJavaType javaType(MetaAccessProvider metaAccess);

    public abstract JavaKind getStackKind();

    public abstract LIRKind getLIRKind(LIRKindTool tool);

    /** The smallest stamp that covers the values of both stamps. */
    public abstract Stamp meet(Stamp other);

    /** The stamp of the values both stamps allow. */
    public abstract Stamp join(Stamp other);

    public abstract Stamp unrestricted();

    public abstract Stamp constant(Constant c, MetaAccessProvider meta);

    public abstract boolean isCompatible(Stamp other);

    public abstract boolean hasValues();

    public boolean isEmpty() {
        return !hasValues();
    }

    public Constant asConstant() {
        return null;
    }

    public Stamp improveWith(Stamp other) {
        return join(other);
    }

    /** The stamp improved by the other one, or null if that adds nothing. */
    public Stamp tryImproveWith(Stamp other) {
        Stamp improved = improveWith(other);
        return improved.equals(this) ? null : improved;
    }
}
