/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.lir.gen;

import org.graalvm.compiler.core.common.LIRKind;
import org.graalvm.compiler.core.common.calc.FloatConvert;
import org.graalvm.compiler.lir.LIRFrameState;
import org.graalvm.compiler.lir.Variable;

import jdk.vm.ci.meta.Value;
import jdk.vm.ci.meta.ValueKind;

/** Emits the LIR of arithmetic operations. */
public interface ArithmeticLIRGeneratorTool {
    Value emitNegate(Value input, boolean setFlags);

    Value emitAdd(LIRKind resultKind, Value a, Value b, boolean setFlags);

    default Value emitAdd(Value a, Value b, boolean setFlags) {
        return emitAdd(LIRKind.combine(a, b), a, b, setFlags);
    }

    Value emitSub(LIRKind resultKind, Value a, Value b, boolean setFlags);

    default Value emitSub(Value a, Value b, boolean setFlags) {
        return emitSub(LIRKind.combine(a, b), a, b, setFlags);
    }

    Value emitMul(Value a, Value b, boolean setFlags);

    Value emitMulHigh(Value a, Value b);

    Value emitUMulHigh(Value a, Value b);

    Value emitDiv(Value a, Value b, LIRFrameState state);

    Value emitNot(Value input);

    Value emitAnd(Value a, Value b);

    Value emitOr(Value a, Value b);

    Value emitXor(Value a, Value b);

    Value emitShl(Value a, Value b);

    Value emitShr(Value a, Value b);

    Value emitUShr(Value a, Value b);

    Value emitFloatConvert(FloatConvert op, Value inputVal);

    Value emitReinterpret(LIRKind to, Value inputVal);

    Value emitNarrow(Value inputVal, int bits);

    Value emitSignExtend(Value inputVal, int fromBits, int toBits);

    Value emitZeroExtend(Value inputVal, int fromBits, int toBits);

    Value emitMathAbs(Value input);

    Value emitMathSqrt(Value input);

    Variable emitLoad(LIRKind kind, Value address, LIRFrameState state);

    void emitStore(ValueKind<?> kind, Value address, Value input, LIRFrameState state);
}
