/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.lir.gen;

import org.graalvm.compiler.lir.Variable;

import jdk.vm.ci.meta.AllocatableValue;
import jdk.vm.ci.meta.Value;

/** The arithmetic part of an LIR generator; the generator that owns it sets itself as its LIR generator. */
public abstract class ArithmeticLIRGenerator implements ArithmeticLIRGeneratorTool {
    LIRGenerator lirGen;

    public LIRGenerator getLIRGen() {
        return lirGen;
    }

    protected final AllocatableValue asAllocatable(Value value) {
        return lirGen.asAllocatable(value);
    }

    /** Appends a stand-in instruction that records the mnemonic with the result and the inputs. */
    protected Variable emitPlain(String mnemonic, Value... inputs) {
        Variable result = lirGen.newVariable(inputs[0].getValueKind());
        lirGen.append(new LIRGenerator.PlainOp(mnemonic, result, inputs));
        return result;
    }
}
