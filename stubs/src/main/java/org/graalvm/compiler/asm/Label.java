/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.asm;

/** A position in the emitted code that jumps go to; the assembler names it when it is first used. */
public final class Label {
    int id = -1;
}
