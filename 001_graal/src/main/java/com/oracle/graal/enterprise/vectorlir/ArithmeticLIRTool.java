/*
 * Extends the arithmetic LIR generator with vector operations: broadcasts, scalar-to-vector moves,
 * slices, equality compares, compare-selects, move masks, gathers, concatenations and blends. Each
 * operation returns the LIR value holding its result.
 */
package com.oracle.graal.enterprise.vectorlir;

import jdk.vm.ci.meta.Value;

import org.graalvm.compiler.core.common.LIRKind;
import org.graalvm.compiler.core.common.calc.CanonicalCondition;
import org.graalvm.compiler.lir.gen.ArithmeticLIRGeneratorTool;

public interface ArithmeticLIRTool extends ArithmeticLIRGeneratorTool {
    Value emitBroadcast(LIRKind lirKind, Value value);

    Value emitScalarToVector(LIRKind lirKind, Value value);

    Value emitSlice(int rotate, int rotSize, Value input);

    Value emitVectorEquals(Value source, Value target);

    Value emitCompareSelect(CanonicalCondition cond, Value left, Value right, boolean unordered);

    Value emitMoveMask(LIRKind destKind, Value value);

    Value emitGather(LIRKind lirKind, Value input1, Value input2);

    Value emitConcat(LIRKind lirKind, Value input1, Value input2);

    Value emitBlend(Value ta, Value tb, Value tc);
}
