/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.lir;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.function.UnaryOperator;

import org.graalvm.compiler.lir.asm.CompilationResultBuilder;

import jdk.vm.ci.meta.Value;

/** An instruction of the low-level IR; its operand fields are annotated by role. */
public abstract class LIRInstruction {
    public enum OperandFlag {
        REG,
        STACK,
        COMPOSITE,
        CONST,
        ILLEGAL,
        HINT,
        UNINITIALIZED
    }

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface Use {
        OperandFlag[] value() default OperandFlag.REG;
    }

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface Alive {
        OperandFlag[] value() default OperandFlag.REG;
    }

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface Temp {
        OperandFlag[] value() default OperandFlag.REG;
    }

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface Def {
        OperandFlag[] value() default OperandFlag.REG;
    }

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface State {
    }

    private final LIRInstructionClass<? extends LIRInstruction> instructionClass;

    protected LIRInstruction(LIRInstructionClass<? extends LIRInstruction> c) {
        this.instructionClass = c;
    }

    /** Emits the machine instructions of this LIR instruction through the builder's assembler. */
    public abstract void emitCode(CompilationResultBuilder crb);

    /** Replaces every operand (the fields marked Use, Alive, Temp or Def) by what the procedure returns for it. */
    public final void forEachOperand(UnaryOperator<Value> proc) {
        // Visits all roles in one pass; the real class visits them by role, through forEachInput,
        // forEachOutput and the like.
        instructionClass.forEachOperand(this, proc);
    }

    @Override
    public String toString() {
        // Only the simple class name; the real toString also prints the operands.
        return getClass().getSimpleName();
    }
}
