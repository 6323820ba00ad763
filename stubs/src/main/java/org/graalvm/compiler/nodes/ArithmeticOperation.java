/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.nodes;

import org.graalvm.compiler.core.common.type.ArithmeticOpTable.Op;

/** A node that computes one operation of an arithmetic op table. */
public interface ArithmeticOperation {
    Op getArithmeticOp();
}
