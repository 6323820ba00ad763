/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.core.amd64;

import org.graalvm.compiler.asm.amd64.AMD64Assembler.VexRVMOp;
import org.graalvm.compiler.asm.amd64.AVXKind;
import org.graalvm.compiler.core.common.LIRKind;
import org.graalvm.compiler.core.common.calc.FloatConvert;
import org.graalvm.compiler.lir.ConstantValue;
import org.graalvm.compiler.lir.LIRFrameState;
import org.graalvm.compiler.lir.Variable;
import org.graalvm.compiler.lir.amd64.AMD64AddressValue;
import org.graalvm.compiler.lir.amd64.vector.AMD64VectorBinary.AVXBinaryOp;
import org.graalvm.compiler.lir.gen.ArithmeticLIRGenerator;
import org.graalvm.compiler.lir.gen.LIRGenerator.PlainOp;

import jdk.vm.ci.amd64.AMD64Kind;
import jdk.vm.ci.meta.AllocatableValue;
import jdk.vm.ci.meta.Value;
import jdk.vm.ci.meta.ValueKind;

/**
 * The arithmetic of AMD64. The stand-in emits the general-purpose operations as plain recorded
 * instructions named by their mnemonic.
 */
public class AMD64ArithmeticLIRGenerator extends ArithmeticLIRGenerator {
    /**
     * The null register value argument is dropped here, whereas Graal's generator keeps it in a
     * field.
     */
    public AMD64ArithmeticLIRGenerator(AllocatableValue nullRegisterValue) {
    }

    public AMD64LIRGenerator getAMD64LIRGen() {
        return (AMD64LIRGenerator) getLIRGen();
    }

    /** Emits an AVX instruction of the two inputs into a new variable of the result kind. */
    protected Variable emitBinary(LIRKind resultKind, VexRVMOp op, Value a, Value b) {
        Variable result = getLIRGen().newVariable(resultKind);
        getLIRGen().append(new AVXBinaryOp(op, AVXKind.getRegisterSize(result), result, asAllocatable(a), asAllocatable(b)));
        return result;
    }

    private Variable emitPlainOfKind(ValueKind<?> kind, String mnemonic, Value... inputs) {
        Variable result = getLIRGen().newVariable(kind);
        getLIRGen().append(new PlainOp(mnemonic, result, inputs));
        return result;
    }

    @Override
    public Value emitNegate(Value input, boolean setFlags) {
        return emitPlain("neg", input);
    }

    @Override
    public Variable emitAdd(LIRKind resultKind, Value a, Value b, boolean setFlags) {
        return emitPlainOfKind(resultKind, "add", a, b);
    }

    @Override
    public Variable emitSub(LIRKind resultKind, Value a, Value b, boolean setFlags) {
        return emitPlainOfKind(resultKind, "sub", a, b);
    }

    @Override
    public Variable emitMul(Value a, Value b, boolean setFlags) {
        return emitPlain("imul", a, b);
    }

    @Override
    public Value emitMulHigh(Value a, Value b) {
        return emitPlain("imulh", a, b);
    }

    @Override
    public Value emitUMulHigh(Value a, Value b) {
        return emitPlain("mulh", a, b);
    }

    @Override
    public Value emitDiv(Value a, Value b, LIRFrameState state) {
        // This always records idiv and drops the frame state, whereas Graal's generator uses a
        // floating-point divide for float and double inputs.
        return emitPlain("idiv", a, b);
    }

    @Override
    public Value emitNot(Value input) {
        return emitPlain("not", input);
    }

    @Override
    public Variable emitAnd(Value a, Value b) {
        return emitPlain("and", a, b);
    }

    @Override
    public Variable emitOr(Value a, Value b) {
        return emitPlain("or", a, b);
    }

    @Override
    public Variable emitXor(Value a, Value b) {
        return emitPlain("xor", a, b);
    }

    @Override
    public Variable emitShl(Value a, Value b) {
        return emitPlain("shl", a, b);
    }

    @Override
    public Variable emitShr(Value a, Value b) {
        return emitPlain("sar", a, b);
    }

    @Override
    public Variable emitUShr(Value a, Value b) {
        return emitPlain("shr", a, b);
    }

    @Override
    public Value emitFloatConvert(FloatConvert op, Value inputVal) {
        return emitPlain("cvt" + op.name().toLowerCase(), inputVal);
    }

    @Override
    public Value emitReinterpret(LIRKind to, Value inputVal) {
        return emitPlainOfKind(to, "movd", inputVal);
    }

    @Override
    public Value emitNarrow(Value inputVal, int bits) {
        return emitPlainOfKind(getLIRGen().getLIRKindTool().getIntegerKind(bits), "mov", inputVal);
    }

    @Override
    public Value emitSignExtend(Value inputVal, int fromBits, int toBits) {
        return emitPlainOfKind(getLIRGen().getLIRKindTool().getIntegerKind(toBits), "movsx", inputVal);
    }

    @Override
    public Value emitZeroExtend(Value inputVal, int fromBits, int toBits) {
        return emitPlainOfKind(getLIRGen().getLIRKindTool().getIntegerKind(toBits), "movzx", inputVal);
    }

    @Override
    public Value emitMathAbs(Value input) {
        return emitPlain("abs", input);
    }

    @Override
    public Value emitMathSqrt(Value input) {
        return emitPlain("sqrt", input);
    }

    @Override
    public Variable emitLoad(LIRKind kind, Value address, LIRFrameState state) {
        return emitPlainOfKind(kind, "mov", getAMD64LIRGen().asAddressValue(address));
    }

    @Override
    public void emitStore(ValueKind<?> kind, Value address, Value input, LIRFrameState state) {
        AMD64AddressValue storeAddress = getAMD64LIRGen().asAddressValue(address);
        AMD64Kind storeKind = (AMD64Kind) kind.getPlatformKind();
        if (input instanceof ConstantValue) {
            emitStoreConst(storeKind, storeAddress, (ConstantValue) input, state);
        } else {
            emitStore(storeKind, storeAddress, asAllocatable(input), state);
        }
    }

    protected void emitStoreConst(AMD64Kind kind, AMD64AddressValue address, ConstantValue value, LIRFrameState state) {
        getLIRGen().append(new PlainOp("mov", null, address, value));
    }

    protected void emitStore(AMD64Kind kind, AMD64AddressValue address, AllocatableValue input, LIRFrameState state) {
        // The kind and frame state are ignored here, whereas Graal's store keeps the state so that
        // a faulting store can raise an implicit null check.
        getLIRGen().append(new PlainOp("mov", null, address, input));
    }

    /** Compares left with right, setting the flags. */
    public void emitCompareOp(AMD64Kind cmpKind, Variable left, Value right) {
        // This always records cmp and ignores cmpKind, whereas Graal's generator uses the kind to
        // choose the operand size, and a ucomis compare for float and double.
        getLIRGen().append(new PlainOp("cmp", null, left, right));
    }
}
