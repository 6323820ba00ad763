/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.core.amd64;

import org.graalvm.compiler.core.common.calc.Condition;
import org.graalvm.compiler.core.common.spi.LIRKindTool;
import org.graalvm.compiler.lir.Variable;
import org.graalvm.compiler.lir.amd64.AMD64AddressValue;
import org.graalvm.compiler.lir.gen.LIRGenerationResult;
import org.graalvm.compiler.lir.gen.LIRGenerator;
import org.graalvm.compiler.lir.gen.MoveFactory;
import org.graalvm.compiler.phases.util.Providers;

import jdk.vm.ci.meta.PlatformKind;
import jdk.vm.ci.meta.Value;

/** The LIR generator of AMD64. */
public abstract class AMD64LIRGenerator extends LIRGenerator {
    public AMD64LIRGenerator(LIRKindTool lirKindTool, AMD64ArithmeticLIRGenerator arithmeticLIRGen, MoveFactory moveFactory, Providers providers, LIRGenerationResult res) {
        super(lirKindTool, arithmeticLIRGen, moveFactory, providers, res);
    }

    /** The address as an AMD64 memory operand: a value that is no address yet becomes the base. */
    public AMD64AddressValue asAddressValue(Value address) {
        if (address instanceof AMD64AddressValue) {
            return (AMD64AddressValue) address;
        }
        return new AMD64AddressValue(address.getValueKind(), asAllocatable(address), 0);
    }

    @Override
    public Variable emitIntegerTestMove(Value left, Value right, Value trueValue, Value falseValue) {
        append(new PlainOp("test", null, left, right));
        Variable result = newVariable(trueValue.getValueKind());
        append(new PlainOp("cmovz", result, trueValue, falseValue));
        return result;
    }

    @Override
    public Variable emitConditionalMove(PlatformKind cmpKind, Value left, Value right, Condition cond, boolean unorderedIsTrue, Value trueValue, Value falseValue) {
        // cmpKind and unorderedIsTrue are ignored here, whereas Graal uses them to compare floats
        // with ucomis and to decide the result for NaN operands.
        append(new PlainOp("cmp", null, left, right));
        Variable result = newVariable(trueValue.getValueKind());
        append(new PlainOp("cmov" + cond.name().toLowerCase(), result, trueValue, falseValue));
        return result;
    }
}
