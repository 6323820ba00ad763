/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.lir.asm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.graalvm.compiler.asm.AbstractAddress;
import org.graalvm.compiler.asm.Assembler;
import org.graalvm.compiler.code.DataSection;
import org.graalvm.compiler.lir.CastValue;
import org.graalvm.compiler.lir.CompositeValue;
import org.graalvm.compiler.lir.LIRInstruction;
import org.graalvm.compiler.lir.Variable;

import jdk.vm.ci.code.Architecture;
import jdk.vm.ci.code.Register;
import jdk.vm.ci.code.RegisterValue;
import jdk.vm.ci.meta.Value;

/**
 * Emits the LIR of a compilation through an assembler and collects its data section. The stand-in
 * does no register allocation: before emission, the n-th variable of a register category seen in
 * the LIR gets the n-th (wrapping around) register of that category that no instruction names fixed.
 */
public class CompilationResultBuilder {
    /** Registers that hold no values: stack and frame pointers, the zero register, and the opmask k0 that means "no mask". */
    private static final List<String> RESERVED = List.of("rsp", "rbp", "k0", "sp", "zr", "r29", "r30", "r31");

    public final Assembler asm;
    public final DataBuilder dataBuilder = new DataBuilder();
    private final DataSection dataSection = new DataSection();
    private final Map<Variable, Register> registers = new HashMap<>();
    private final Map<Object, Integer> used = new HashMap<>();
    private final Set<Register> fixed = new HashSet<>();

    public CompilationResultBuilder(Assembler asm) {
        this.asm = asm;
    }

    /** Places the item in the data section and gives the address the instructions reach it by. */
    public AbstractAddress recordDataSectionReference(DataSection.Data data) {
        return asm.makeDataSectionAddress(dataSection.insertData(data));
    }

    /** The memory address of a stack slot; the stand-in puts every value in a register, so it has none. */
    public AbstractAddress asAddress(Value value) {
        // Every value throws here, unlike the host builder, which turns a stack slot into an
        // address in the frame.
        throw new IllegalArgumentException("no stack slot in the stand-in: " + value);
    }

    /** Gives the variables of the instructions registers other than the fixed ones, then emits the instructions in order. */
    public void emit(List<LIRInstruction> instructions) {
        // The host builder emits LIR whose registers are already allocated, but here variables are
        // assigned on the spot. This first loop collects every fixed register before any variable
        // is assigned, so no variable can land on a register that a later instruction names.
        for (LIRInstruction instruction : instructions) {
            instruction.forEachOperand(value -> {
                if (value instanceof RegisterValue) {
                    fixed.add(((RegisterValue) value).getRegister());
                }
                return value;
            });
        }
        for (LIRInstruction instruction : instructions) {
            instruction.forEachOperand(this::toRegister);
        }
        for (LIRInstruction instruction : instructions) {
            instruction.emitCode(this);
        }
    }

    private Value toRegister(Value value) {
        if (value instanceof Variable) {
            return register((Variable) value).asValue(value.getValueKind());
        } else if (value instanceof CompositeValue) {
            return ((CompositeValue) value).forEachComponent(this::toRegister);
        } else if (value instanceof CastValue) {
            Value underlying = toRegister(((CastValue) value).underlyingValue());
            if (underlying instanceof RegisterValue) {
                return ((RegisterValue) underlying).getRegister().asValue(value.getValueKind());
            }
        }
        return value;
    }

    private Register register(Variable variable) {
        Register register = registers.get(variable);
        if (register == null) {
            Architecture arch = asm.target.arch;
            List<Register> candidates = new ArrayList<>();
            for (Register r : arch.getAvailableValueRegisters()) {
                if (!RESERVED.contains(r.name) && !fixed.contains(r) && arch.canStoreValue(r.getRegisterCategory(), variable.getPlatformKind())) {
                    candidates.add(r);
                }
            }
            Object category = candidates.get(0).getRegisterCategory();
            int n = used.merge(category, 1, Integer::sum) - 1;
            register = candidates.get(n % candidates.size());
            registers.put(variable, register);
        }
        return register;
    }
}
