/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.core.common.type;

import jdk.vm.ci.meta.Constant;
import jdk.vm.ci.meta.JavaConstant;

/** A stamp of pointers, which may be known to be null or non-null. */
public abstract class AbstractPointerStamp extends Stamp {
    private final boolean nonNull;
    private final boolean alwaysNull;

    protected AbstractPointerStamp(boolean nonNull, boolean alwaysNull) {
        this.nonNull = nonNull;
        this.alwaysNull = alwaysNull;
    }

    public boolean nonNull() {
        return nonNull;
    }

    public boolean alwaysNull() {
        return alwaysNull;
    }

    public Constant nullConstant() {
        return JavaConstant.NULL_POINTER;
    }

    public Constant asConstant() {
        return alwaysNull ? nullConstant() : null;
    }
}
