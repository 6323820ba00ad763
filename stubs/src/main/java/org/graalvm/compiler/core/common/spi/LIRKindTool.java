/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.core.common.spi;

import org.graalvm.compiler.core.common.LIRKind;

/** Gives the platform kinds a target uses for the basic value kinds. */
public interface LIRKindTool {
    LIRKind getIntegerKind(int bits);

    LIRKind getFloatingKind(int bits);

    LIRKind getObjectKind();

    LIRKind getNarrowOopKind();
}
