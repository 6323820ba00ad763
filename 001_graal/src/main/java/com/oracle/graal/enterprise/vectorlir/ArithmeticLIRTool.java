package com.oracle.graal.enterprise.vectorlir;

import jdk.vm.ci.meta.Value;

import org.graalvm.compiler.core.common.LIRKind;
import org.graalvm.compiler.core.common.calc.CanonicalCondition;
import org.graalvm.compiler.lir.gen.ArithmeticLIRGeneratorTool;

/**
 * Arithmetic generator with extra vector operations, emitted for an explicit LIRKind or from the
 * given values.
 */
public interface ArithmeticLIRTool extends ArithmeticLIRGeneratorTool {
    Value emitNegate(LIRKind lirKind, Value value);

    Value emitNot(LIRKind lirKind, Value value);

    Value emitRotate(int rotate, int rotSize, Value input);

    Value emitSqrt(Value source, Value target);

    Value emitCompareSelect(CanonicalCondition cond, Value left, Value right, boolean unordered);

    Value emitAbs(LIRKind destKind, Value value);

    Value emitAdd(LIRKind lirKind, Value input1, Value input2);

    Value emitSub(LIRKind lirKind, Value input1, Value input2);

    Value emitMulAdd(Value ta, Value tb, Value tc);
}
