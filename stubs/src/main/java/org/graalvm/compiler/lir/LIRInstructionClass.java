/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.lir;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

import jdk.vm.ci.meta.Value;

/** What an LIR instruction class looks like: its operand fields, found by their role annotations. */
public class LIRInstructionClass<T> {
    private final Class<T> clazz;
    private List<Field> operandFields;

    public LIRInstructionClass(Class<T> clazz) {
        this.clazz = clazz;
    }

    public static <T> LIRInstructionClass<T> create(Class<T> c) {
        return new LIRInstructionClass<>(c);
    }

    /**
     * Scans reflectively on first use and ignores the OperandFlag values; the real class scans the
     * fields when it is created and keeps them apart by role.
     */
    private List<Field> operandFields() {
        if (operandFields == null) {
            List<Field> fields = new ArrayList<>();
            for (Class<?> c = clazz; c != null && c != LIRInstruction.class; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    boolean operand = f.isAnnotationPresent(LIRInstruction.Use.class) || f.isAnnotationPresent(LIRInstruction.Alive.class) ||
                                    f.isAnnotationPresent(LIRInstruction.Temp.class) || f.isAnnotationPresent(LIRInstruction.Def.class);
                    if (operand && !Modifier.isStatic(f.getModifiers()) && (Value.class.isAssignableFrom(f.getType()) || Value[].class.isAssignableFrom(f.getType()))) {
                        f.setAccessible(true);
                        fields.add(f);
                    }
                }
            }
            operandFields = fields;
        }
        return operandFields;
    }

    void forEachOperand(LIRInstruction instruction, UnaryOperator<Value> proc) {
        try {
            for (Field f : operandFields()) {
                Object value = f.get(instruction);
                if (value instanceof Value[]) {
                    Value[] values = (Value[]) value;
                    for (int i = 0; i < values.length; i++) {
                        values[i] = values[i] == null ? null : proc.apply(values[i]);
                    }
                } else if (value != null) {
                    Value replaced = proc.apply((Value) value);
                    if (f.getType().isInstance(replaced)) {
                        f.set(instruction, replaced);
                    }
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
