/*
 * Wraps the four AMD64 AES round instructions as compiler graph nodes: a middle and a last
 * encryption round, and a middle and a last decryption round. Each node takes a state and a round
 * key. At LIR generation it looks up their values, allocates a result of the state's value kind
 * and appends a VexAesLirInstruction carrying its AES op. The four classes differ only in that op,
 * and all share one 4-lane int vector stamp.
 */
package com.oracle.graal.enterprise.vector2;

import com.oracle.graal.enterprise.vectorlir2.VexAesLirInstruction;
import com.oracle.graal.enterprise.vectorplugins.VectorStamp;

import jdk.vm.ci.meta.JavaKind;
import jdk.vm.ci.meta.Value;

import org.graalvm.compiler.asm.amd64.AMD64Assembler;
import org.graalvm.compiler.core.common.type.Stamp;
import org.graalvm.compiler.core.common.type.StampFactory;
import org.graalvm.compiler.graph.NodeClass;
import org.graalvm.compiler.lir.Variable;
import org.graalvm.compiler.lir.gen.LIRGeneratorTool;
import org.graalvm.compiler.nodeinfo.NodeCycles;
import org.graalvm.compiler.nodeinfo.NodeInfo;
import org.graalvm.compiler.nodeinfo.NodeSize;
import org.graalvm.compiler.nodes.FixedWithNextNode;
import org.graalvm.compiler.nodes.ValueNode;
import org.graalvm.compiler.nodes.spi.LIRLowerable;
import org.graalvm.compiler.nodes.spi.NodeLIRBuilderTool;

public class AesNodes {

    /**
     * Stamp of a vector of four ints, the 128-bit AES state, which every node here uses as its
     * result stamp.
     */
    private static final Stamp intStamp = VectorStamp.create(StampFactory.forKind(JavaKind.Int), 4);
    
    /**
     * One middle encryption round, VAESENC, applied to the state with the round key; as a
     * FixedWithNextNode it keeps its place in the control flow.
     */
    @NodeInfo(cycles = NodeCycles.CYCLES_4, size = NodeSize.SIZE_8)
    public static class AesEncRound extends FixedWithNextNode implements LIRLowerable {

	public static final NodeClass<AesEncRound> TYPE = NodeClass.create(AesEncRound.class);
	/**
	 * Both fields are graph inputs, so the graph tracks them as edges to the nodes that produce
	 * the state and the key.
	 */
	@Input
	protected ValueNode roundKey, state;

	public AesEncRound(ValueNode state, ValueNode roundKey) {
	    super(TYPE, intStamp);
	    this.state = state;
	    this.roundKey = roundKey;
	}

	@Override
	public void generate(NodeLIRBuilderTool gen) {

	    LIRGeneratorTool tool = gen.getLIRGeneratorTool();

	    Value a = gen.operand(state);
	    Value b = gen.operand(roundKey);

	    // The result takes the state's value kind, so the output has the same vector type as the
	    // incoming state.
	    Variable result = tool.newVariable(a.getValueKind());
	    tool.append(new VexAesLirInstruction(AMD64Assembler.VexAESOp.VAESENC, a, b, result));

	    gen.setResult(this, result);
	}
    }
    
    /**
     * Final encryption round, VAESENCLAST; AES uses this form for its last round, which leaves out
     * the column mixing step.
     */
    @NodeInfo(cycles = NodeCycles.CYCLES_4, size = NodeSize.SIZE_8)
    public static class AesEncLast extends FixedWithNextNode implements LIRLowerable {

	public static final NodeClass<AesEncLast> TYPE = NodeClass.create(AesEncLast.class);
	@Input
	protected ValueNode roundKey, state;

	public AesEncLast(ValueNode state, ValueNode roundKey) {
	    super(TYPE, intStamp);
	    this.state = state;
	    this.roundKey = roundKey;
	}

	@Override
	public void generate(NodeLIRBuilderTool gen) {

	    LIRGeneratorTool tool = gen.getLIRGeneratorTool();

	    Value a = gen.operand(state);
	    Value b = gen.operand(roundKey);

	    Variable result = tool.newVariable(a.getValueKind());
	    tool.append(new VexAesLirInstruction(AMD64Assembler.VexAESOp.VAESENCLAST, a, b, result));

	    gen.setResult(this, result);
	}
    }
    
    /**
     * One middle decryption round, VAESDEC, built the same way as AesEncRound.
     */
    @NodeInfo(cycles = NodeCycles.CYCLES_4, size = NodeSize.SIZE_8)
    public static class AesDecRound extends FixedWithNextNode implements LIRLowerable {

	public static final NodeClass<AesDecRound> TYPE = NodeClass.create(AesDecRound.class);
	@Input
	protected ValueNode roundKey, state;

	public AesDecRound(ValueNode state, ValueNode roundKey) {
	    super(TYPE, intStamp);
	    this.state = state;
	    this.roundKey = roundKey;
	}

	@Override
	public void generate(NodeLIRBuilderTool gen) {

	    LIRGeneratorTool tool = gen.getLIRGeneratorTool();

	    Value a = gen.operand(state);
	    Value b = gen.operand(roundKey);

	    Variable result = tool.newVariable(a.getValueKind());
	    tool.append(new VexAesLirInstruction(AMD64Assembler.VexAESOp.VAESDEC, a, b, result));

	    gen.setResult(this, result);
	}
    }
    
    /**
     * Final decryption round, VAESDECLAST, the decryption counterpart of AesEncLast.
     */
    @NodeInfo(cycles = NodeCycles.CYCLES_4, size = NodeSize.SIZE_8)
    public static class AesDecLast extends FixedWithNextNode implements LIRLowerable {

	public static final NodeClass<AesDecLast> TYPE = NodeClass.create(AesDecLast.class);
	@Input
	protected ValueNode roundKey, state;

	public AesDecLast(ValueNode state, ValueNode roundKey) {
	    super(TYPE, intStamp);
	    this.state = state;
	    this.roundKey = roundKey;
	}

	@Override
	public void generate(NodeLIRBuilderTool gen) {

	    LIRGeneratorTool tool = gen.getLIRGeneratorTool();

	    Value a = gen.operand(state);
	    Value b = gen.operand(roundKey);

	    Variable result = tool.newVariable(a.getValueKind());
	    tool.append(new VexAesLirInstruction(AMD64Assembler.VexAESOp.VAESDECLAST, a, b, result));

	    gen.setResult(this, result);
	}
    }
    
    
}
