/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.lir;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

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

    public LIRInstructionClass<? extends LIRInstruction> getLIRInstructionClass() {
        return instructionClass;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
