/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.lir.amd64.vector;

import org.graalvm.compiler.asm.amd64.AVXKind.AVXSize;
import org.graalvm.compiler.lir.LIRInstructionClass;
import org.graalvm.compiler.lir.amd64.AMD64LIRInstruction;

/** An AVX instruction that works on registers of the given size. */
public abstract class AMD64VectorInstruction extends AMD64LIRInstruction {
    protected final AVXSize size;

    protected AMD64VectorInstruction(LIRInstructionClass<? extends AMD64VectorInstruction> c, AVXSize size) {
        super(c);
        this.size = size;
    }
}
