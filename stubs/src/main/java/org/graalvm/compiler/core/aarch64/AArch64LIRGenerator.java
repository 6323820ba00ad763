/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.core.aarch64;

import org.graalvm.compiler.core.common.calc.Condition;
import org.graalvm.compiler.core.common.spi.LIRKindTool;
import org.graalvm.compiler.lir.Variable;
import org.graalvm.compiler.lir.gen.LIRGenerationResult;
import org.graalvm.compiler.lir.gen.LIRGenerator;
import org.graalvm.compiler.lir.gen.MoveFactory;
import org.graalvm.compiler.phases.util.Providers;

import jdk.vm.ci.meta.PlatformKind;
import jdk.vm.ci.meta.Value;

/** The LIR generator of AArch64. */
public abstract class AArch64LIRGenerator extends LIRGenerator {
    public AArch64LIRGenerator(LIRKindTool lirKindTool, AArch64ArithmeticLIRGenerator arithmeticLIRGen, MoveFactory moveFactory, Providers providers, LIRGenerationResult res) {
        super(lirKindTool, arithmeticLIRGen, moveFactory, providers, res);
    }

    @Override
    public Variable emitIntegerTestMove(Value left, Value right, Value trueValue, Value falseValue) {
        append(new PlainOp("tst", null, left, right));
        Variable result = newVariable(trueValue.getValueKind());
        append(new PlainOp("csel.eq", result, trueValue, falseValue));
        return result;
    }

    @Override
    public Variable emitConditionalMove(PlatformKind cmpKind, Value left, Value right, Condition cond, boolean unorderedIsTrue, Value trueValue, Value falseValue) {
        // The compare kind and unorderedIsTrue are ignored, so a floating compare is recorded as
        // cmp; the real generator emits fcmp and handles unordered results.
        append(new PlainOp("cmp", null, left, right));
        Variable result = newVariable(trueValue.getValueKind());
        append(new PlainOp("csel." + cond.name().toLowerCase(), result, trueValue, falseValue));
        return result;
    }
}
