/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.asm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.graalvm.compiler.lir.ConstantValue;

import jdk.vm.ci.code.Register;
import jdk.vm.ci.code.RegisterValue;
import jdk.vm.ci.code.TargetDescription;
import jdk.vm.ci.meta.PlatformKind;

/**
 * An assembler of the target. The stand-in encodes no machine code: it records each emitted
 * instruction as its mnemonic and operands, in order, for the tests and the launcher to read.
 */
public abstract class Assembler {
    public final TargetDescription target;
    private final List<String> instructions = new ArrayList<>();
    private int nextLabel;

    protected Assembler(TargetDescription target) {
        this.target = target;
    }

    /** Records one instruction: the mnemonic, then the operands separated by commas; register values are named for their kind and constants written as immediates. */
    public void record(String mnemonic, Object... operands) {
        StringBuilder sb = new StringBuilder(mnemonic);
        for (int i = 0; i < operands.length; i++) {
            Object operand = operands[i];
            if (operand instanceof RegisterValue) {
                operand = registerName(((RegisterValue) operand).getRegister(), ((RegisterValue) operand).getPlatformKind());
            } else if (operand instanceof ConstantValue) {
                operand = "#" + ((ConstantValue) operand).getConstant().toValueString();
            }
            sb.append(i == 0 ? " " : ", ").append(operand);
        }
        instructions.add(sb.toString());
    }

    /** The name of the register as an instruction on a value of the kind writes it. */
    protected String registerName(Register register, PlatformKind kind) {
        return register.name;
    }

    /** Emits one raw byte. */
    public void emitByte(int b) {
        record(".byte", String.format("0x%02x", b & 0xFF));
    }

    /** Places the label at the current position; the stand-in records it as a line of its own. */
    public void bind(Label label) {
        record(nameOf(label) + ":");
    }

    /** The name of the label in the recorded instructions: L0, L1... in the order of first use. */
    protected String nameOf(Label label) {
        if (label.id < 0) {
            label.id = nextLabel++;
        }
        return "L" + label.id;
    }

    /** The address of an item of the data section, as the instructions of this target use it. */
    public abstract AbstractAddress makeDataSectionAddress(int index);

    /** The instructions emitted so far, in order. */
    public List<String> getInstructions() {
        return Collections.unmodifiableList(instructions);
    }
}
