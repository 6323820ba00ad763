/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.lir.gen;

import static org.graalvm.compiler.lir.LIRInstruction.OperandFlag.CONST;
import static org.graalvm.compiler.lir.LIRInstruction.OperandFlag.REG;

import org.graalvm.compiler.core.common.LIRKind;
import org.graalvm.compiler.core.common.calc.Condition;
import org.graalvm.compiler.core.common.spi.LIRKindTool;
import org.graalvm.compiler.core.common.type.Stamp;
import org.graalvm.compiler.lir.ConstantValue;
import org.graalvm.compiler.lir.LIRInstruction;
import org.graalvm.compiler.lir.LIRInstructionClass;
import org.graalvm.compiler.lir.Variable;
import org.graalvm.compiler.lir.asm.CompilationResultBuilder;
import org.graalvm.compiler.phases.util.Providers;

import jdk.vm.ci.code.TargetDescription;
import jdk.vm.ci.meta.AllocatableValue;
import jdk.vm.ci.meta.Constant;
import jdk.vm.ci.meta.JavaConstant;
import jdk.vm.ci.meta.JavaKind;
import jdk.vm.ci.meta.PlatformKind;
import jdk.vm.ci.meta.Value;
import jdk.vm.ci.meta.ValueKind;

/** Builds the LIR of a compilation into its LIRGenerationResult. */
public abstract class LIRGenerator implements LIRGeneratorTool {
    /**
     * The stand-in's instruction for the host's own scalar operations: it records its mnemonic
     * with the result (if any) and the inputs.
     */
    public static final class PlainOp extends LIRInstruction {
        public static final LIRInstructionClass<PlainOp> TYPE = LIRInstructionClass.create(PlainOp.class);

        private final String mnemonic;
        @Def(REG) protected AllocatableValue result;
        @Use({REG, CONST}) protected Value[] inputs;

        public PlainOp(String mnemonic, AllocatableValue result, Value... inputs) {
            super(TYPE);
            this.mnemonic = mnemonic;
            this.result = result;
            this.inputs = inputs;
        }

        @Override
        public void emitCode(CompilationResultBuilder crb) {
            Object[] operands = new Object[inputs.length + (result == null ? 0 : 1)];
            int i = 0;
            if (result != null) {
                operands[i++] = result;
            }
            for (Value input : inputs) {
                operands[i++] = input;
            }
            // Records the mnemonic and operands on the assembler rather than encoding machine
            // code, as host instructions do.
            crb.asm.record(mnemonic, operands);
        }
    }

    private final LIRKindTool lirKindTool;
    private final ArithmeticLIRGenerator arithmeticLIRGen;
    private final MoveFactory moveFactory;
    private final LIRGenerationResult res;
    private int nextVariable;

    public LIRGenerator(LIRKindTool lirKindTool, ArithmeticLIRGenerator arithmeticLIRGen, MoveFactory moveFactory, Providers providers, LIRGenerationResult res) {
        this.lirKindTool = lirKindTool;
        this.arithmeticLIRGen = arithmeticLIRGen;
        this.moveFactory = moveFactory;
        this.res = res;
        arithmeticLIRGen.lirGen = this;
    }

    @Override
    public ArithmeticLIRGeneratorTool getArithmetic() {
        return arithmeticLIRGen;
    }

    public LIRKindTool getLIRKindTool() {
        return lirKindTool;
    }

    public TargetDescription target() {
        return res.getTarget();
    }

    @Override
    public LIRKind getLIRKind(Stamp stamp) {
        return stamp.getLIRKind(lirKindTool);
    }

    public LIRKind getValueKind(JavaKind javaKind) {
        return LIRKind.fromJavaKind(target().arch, javaKind);
    }

    @Override
    public <K extends ValueKind<K>> K toRegisterKind(K kind) {
        PlatformKind platformKind = kind.getPlatformKind();
        PlatformKind intKind = target().arch.getPlatformKind(JavaKind.Int);
        // This stub widens sub-int scalars itself, for example turning a 2-byte scalar kind into
        // the target's 4-byte int kind. The host base class returns the kind unchanged and leaves
        // widening to its architecture subclasses.
        if (platformKind.getVectorLength() == 1 && platformKind.getSizeInBytes() < intKind.getSizeInBytes()) {
            return kind.changeType(intKind);
        }
        return kind;
    }

    @Override
    public Variable newVariable(ValueKind<?> kind) {
        return new Variable(kind, nextVariable++);
    }

    @Override
    public <I extends LIRInstruction> I append(I op) {
        // Appends to one flat list, unlike the host generator, which appends to the instructions
        // of the current block.
        res.getLIR().add(op);
        return op;
    }

    @Override
    public AllocatableValue asAllocatable(Value value) {
        return value instanceof AllocatableValue ? (AllocatableValue) value : emitMove(value);
    }

    /** The value in a register: the value itself when it is already allocatable. */
    public AllocatableValue load(Value value) {
        return asAllocatable(value);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public Variable emitMove(Value input) {
        Variable result = newVariable(toRegisterKind((ValueKind) input.getValueKind()));
        emitMove(result, input);
        return result;
    }

    public void emitMove(AllocatableValue dst, Value src) {
        append(moveFactory.createMove(dst, src));
    }

    @Override
    public boolean canInlineConstant(Constant constant) {
        return moveFactory.canInlineConstant(constant);
    }

    @Override
    public Value emitConstant(LIRKind kind, Constant constant) {
        if (moveFactory.canInlineConstant(constant)) {
            return new ConstantValue(toRegisterKind(kind), constant);
        }
        return emitLoadConstant(kind, constant);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public AllocatableValue emitLoadConstant(ValueKind<?> kind, Constant constant) {
        Variable result = newVariable(toRegisterKind((ValueKind) kind));
        append(moveFactory.createLoad(result, constant));
        return result;
    }

    public Value emitJavaConstant(JavaConstant constant) {
        return emitConstant(getValueKind(constant.getJavaKind()), constant);
    }

    /** Selects trueValue where (left & right) == 0, else falseValue. */
    public abstract Variable emitIntegerTestMove(Value left, Value right, Value trueValue, Value falseValue);

    /** Selects trueValue where the condition holds between left and right, else falseValue. */
    public abstract Variable emitConditionalMove(PlatformKind cmpKind, Value left, Value right, Condition cond, boolean unorderedIsTrue, Value trueValue, Value falseValue);
}
