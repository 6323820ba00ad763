/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.asm;

/** A memory operand of an instruction. */
public abstract class AbstractAddress {
}
