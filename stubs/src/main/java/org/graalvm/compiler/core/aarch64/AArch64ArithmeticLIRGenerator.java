/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.core.aarch64;

import org.graalvm.compiler.asm.aarch64.ASIMDKind;
import org.graalvm.compiler.core.common.LIRKind;
import org.graalvm.compiler.core.common.calc.FloatConvert;
import org.graalvm.compiler.lir.LIRFrameState;
import org.graalvm.compiler.lir.Variable;
import org.graalvm.compiler.lir.aarch64.AArch64AddressValue;
import org.graalvm.compiler.lir.aarch64.AArch64Move;
import org.graalvm.compiler.lir.gen.ArithmeticLIRGenerator;
import org.graalvm.compiler.lir.gen.LIRGenerator.PlainOp;

import jdk.vm.ci.aarch64.AArch64Kind;
import jdk.vm.ci.meta.AllocatableValue;
import jdk.vm.ci.meta.JavaKind;
import jdk.vm.ci.meta.Value;
import jdk.vm.ci.meta.ValueKind;

/**
 * The arithmetic of AArch64, on scalars and on Advanced SIMD vectors alike. The stand-in emits
 * each operation as a plain recorded instruction: the integer mnemonic, or the floating point one
 * for floating point lanes.
 */
public class AArch64ArithmeticLIRGenerator extends ArithmeticLIRGenerator {
    /**
     * The null register value is dropped here, while the real generator keeps it.
     */
    public AArch64ArithmeticLIRGenerator(AllocatableValue nullRegisterValue) {
    }

    private Variable emitOp(String integer, String floating, Value... inputs) {
        boolean isFloat = !((AArch64Kind) inputs[0].getPlatformKind()).getScalar().isInteger();
        return emitPlain(isFloat ? floating : integer, inputs);
    }

    private Variable emitOfKind(ValueKind<?> kind, String mnemonic, Value... inputs) {
        Variable result = getLIRGen().newVariable(kind);
        getLIRGen().append(new PlainOp(mnemonic, result, inputs));
        return result;
    }

    @Override
    public Value emitNegate(Value input, boolean setFlags) {
        return emitOp("neg", "fneg", input);
    }

    @Override
    public Value emitAdd(LIRKind resultKind, Value a, Value b, boolean setFlags) {
        // The result kind and the setFlags flag are ignored here, unlike the real generator, which
        // honours both.
        return emitOp("add", "fadd", a, b);
    }

    @Override
    public Value emitSub(LIRKind resultKind, Value a, Value b, boolean setFlags) {
        return emitOp("sub", "fsub", a, b);
    }

    @Override
    public Value emitMul(Value a, Value b, boolean setFlags) {
        return emitOp("mul", "fmul", a, b);
    }

    @Override
    public Value emitMulHigh(Value a, Value b) {
        return emitOp("smulh", "smulh", a, b);
    }

    @Override
    public Value emitUMulHigh(Value a, Value b) {
        return emitOp("umulh", "umulh", a, b);
    }

    @Override
    public Value emitDiv(Value a, Value b, LIRFrameState state) {
        return emitOp("sdiv", "fdiv", a, b);
    }

    @Override
    public Value emitNot(Value input) {
        return emitOp("mvn", "mvn", input);
    }

    @Override
    public Value emitAnd(Value a, Value b) {
        return emitOp("and", "and", a, b);
    }

    @Override
    public Value emitOr(Value a, Value b) {
        return emitOp("orr", "orr", a, b);
    }

    @Override
    public Value emitXor(Value a, Value b) {
        return emitOp("eor", "eor", a, b);
    }

    @Override
    public Value emitShl(Value a, Value b) {
        return emitOp("lsl", "lsl", a, b);
    }

    @Override
    public Value emitShr(Value a, Value b) {
        return emitOp("asr", "asr", a, b);
    }

    @Override
    public Value emitUShr(Value a, Value b) {
        return emitOp("lsr", "lsr", a, b);
    }

    @Override
    public Value emitFloatConvert(FloatConvert op, Value inputVal) {
        JavaKind to = op.getResultKind();
        LIRKind lane = to.isNumericInteger() ? getLIRGen().getLIRKindTool().getIntegerKind(to.getBitCount()) : getLIRGen().getLIRKindTool().getFloatingKind(to.getBitCount());
        String mnemonic = "fcvt" + op.name().toLowerCase();
        return emitConvert(inputVal, lane, mnemonic, mnemonic);
    }

    @Override
    public Value emitReinterpret(LIRKind to, Value inputVal) {
        return emitOfKind(to, "fmov", inputVal);
    }

    /** A result of the lane kind, in as many lanes as the input has; each lane converts on its own. */
    private Variable emitConvert(Value inputVal, LIRKind lane, String scalar, String vector) {
        int lanes = ((AArch64Kind) inputVal.getPlatformKind()).getVectorLength();
        if (lanes > 1) {
            return emitOfKind(lane.changeType(ASIMDKind.getASIMDKind((AArch64Kind) lane.getPlatformKind(), lanes)), vector, inputVal);
        }
        return emitOfKind(lane, scalar, inputVal);
    }

    @Override
    public Value emitNarrow(Value inputVal, int bits) {
        // Each lane keeps its low bits.
        return emitConvert(inputVal, getLIRGen().getLIRKindTool().getIntegerKind(bits), "mov", "xtn");
    }

    @Override
    public Value emitSignExtend(Value inputVal, int fromBits, int toBits) {
        return emitConvert(inputVal, getLIRGen().getLIRKindTool().getIntegerKind(toBits), "sxt", "sxtl");
    }

    @Override
    public Value emitZeroExtend(Value inputVal, int fromBits, int toBits) {
        return emitConvert(inputVal, getLIRGen().getLIRKindTool().getIntegerKind(toBits), "uxt", "uxtl");
    }

    @Override
    public Value emitMathAbs(Value input) {
        return emitOp("abs", "fabs", input);
    }

    @Override
    public Value emitMathSqrt(Value input) {
        return emitOp("fsqrt", "fsqrt", input);
    }

    @Override
    public Variable emitLoad(LIRKind kind, Value address, LIRFrameState state) {
        // The frame state is dropped here, whereas the real generator passes it to the load for an
        // implicit null check.
        Variable result = getLIRGen().newVariable(kind);
        getLIRGen().append(new AArch64Move.LoadOp(result, (AArch64AddressValue) address));
        return result;
    }

    @Override
    public void emitStore(ValueKind<?> kind, Value address, Value input, LIRFrameState state) {
        // The kind and the frame state are ignored here, whereas the real generator uses the state
        // for an implicit null check.
        getLIRGen().append(new AArch64Move.StoreOp(asAllocatable(input), (AArch64AddressValue) address));
    }
}
