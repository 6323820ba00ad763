/*
 * Models a vector operation that subtracts in even lanes and adds in odd lanes, matching the AVX
 * addsub instructions. The node builds its op from the add and sub entries of the operand's
 * arithmetic table. The op folds constants and stamps lane by lane with those two scalar ops.
 * generate emits VADDSUBPS or VADDSUBPD, chosen by the operand's element kind.
 */
package com.oracle.graal.enterprise.vector2;

import com.oracle.graal.enterprise.vectorplugins.VectorConstant;
import com.oracle.graal.enterprise.vectorplugins.VectorStamp;

import jdk.vm.ci.amd64.AMD64Kind;
import jdk.vm.ci.meta.Constant;
import jdk.vm.ci.meta.Value;

import org.graalvm.compiler.asm.amd64.AMD64Assembler.VexRVMOp;
import org.graalvm.compiler.asm.amd64.AVXKind;
import org.graalvm.compiler.core.common.LIRKind;
import org.graalvm.compiler.core.common.type.ArithmeticOpTable;
import org.graalvm.compiler.core.common.type.ArithmeticOpTable.BinaryOp;
import org.graalvm.compiler.core.common.type.ArithmeticOpTable.BinaryOp.Add;
import org.graalvm.compiler.core.common.type.ArithmeticOpTable.BinaryOp.Sub;
import org.graalvm.compiler.core.common.type.ArithmeticStamp;
import org.graalvm.compiler.core.common.type.Stamp;
import org.graalvm.compiler.graph.NodeClass;
import org.graalvm.compiler.lir.Variable;
import org.graalvm.compiler.lir.amd64.vector.AMD64VectorBinary.AVXBinaryOp;
import org.graalvm.compiler.lir.gen.ArithmeticLIRGeneratorTool;
import org.graalvm.compiler.lir.gen.LIRGeneratorTool;
import org.graalvm.compiler.nodeinfo.NodeInfo;
import org.graalvm.compiler.nodes.ValueNode;
import org.graalvm.compiler.nodes.calc.BinaryArithmeticNode;
import org.graalvm.compiler.nodes.spi.NodeLIRBuilderTool;

@NodeInfo(shortName = "+/-")
public final class AddSubNode extends BinaryArithmeticNode<AddSubNode.AddSubOp> {

    public static final NodeClass<AddSubNode> TYPE = NodeClass.create(AddSubNode.class);

    /**
     * Presents one binary op to the parent node, while folding sends each lane to either the add
     * op or the sub op.
     */
    public static class AddSubOp extends BinaryOp<AddSubNode.AddSubOp> {

	private final BinaryOp<Add> addOp;
	private final BinaryOp<Sub> subOp;

	protected AddSubOp(BinaryOp<Add> addOp, BinaryOp<Sub> subOp) {
	    // The combined op is flagged associative or commutative only when both parts are.
	    super("+/-", addOp.isAssociative() && subOp.isAssociative(),
		    addOp.isCommutative() && subOp.isCommutative());
	    this.addOp = addOp;
	    this.subOp = subOp;
	}

	/**
	 * Both inputs must be vector constants of equal length. For x = [5, 7, 1, 2] and y = [1, 2, 3,
	 * 4] the result is [4, 9, -2, 6]: lanes 0 and 2 give 5-1 and 1-3, and lanes 1 and 3 give 7+2
	 * and 2+4.
	 */
	@Override
	public Constant foldConstant(Constant const1, Constant const2) {
	    VectorConstant vconst1 = (VectorConstant) const1;
	    VectorConstant vconst2 = (VectorConstant) const2;

	    assert vconst1.getLength() == vconst2.getLength();

	    Constant[] vals1 = vconst1.getElements();
	    Constant[] vals2 = vconst2.getElements();

	    Constant[] output = new Constant[vconst1.getLength()];

	    // even lanes subtract, odd lanes add
	    for (int i = 0; i < output.length; i++) {
		if ((i % 2) == 0) {
		    output[i] = subOp.foldConstant(vals1[i], vals2[i]);
		} else {
		    output[i] = addOp.foldConstant(vals1[i], vals2[i]);
		}
	    }

	    return new VectorConstant(output);
	}

	/**
	 * Mirrors foldConstant on stamps, so each output lane gets the stamp that the sub or add op
	 * gives for that lane's two element stamps.
	 */
	@Override
	public Stamp foldStamp(Stamp stamp1, Stamp stamp2) {
	    VectorStamp vstamp1 = (VectorStamp) stamp1;
	    VectorStamp vstamp2 = (VectorStamp) stamp2;

	    assert vstamp1.getLength() == vstamp2.getLength();

	    ArithmeticStamp[] output = new ArithmeticStamp[vstamp1.getLength()];

	    for (int i = 0; i < output.length; i++) {
		if ((i % 2) == 0) {
		    output[i] = (ArithmeticStamp) subOp.foldStamp(vstamp1.getElementStamp(i), vstamp2.getElementStamp(i));
		} else {
		    output[i] = (ArithmeticStamp) addOp.foldStamp(vstamp1.getElementStamp(i), vstamp2.getElementStamp(i));
		}
	    }

	    return new VectorStamp(output);
	}
    }

    /**
     * The add and sub ops come from the table for the operand stamp, so the element type decides
     * which scalar arithmetic each lane folds with.
     */
    private static BinaryOp<AddSubOp> createOp(ArithmeticOpTable op) {
	BinaryOp<Add> addOp = op.getAdd().unwrap();
	BinaryOp<Sub> subOp = op.getSub().unwrap();
	return new AddSubOp(addOp, subOp);
    }

    public AddSubNode(ValueNode x, ValueNode y) {
	super(TYPE, createOp(getArithmeticOpTable(x)), x, y);
    }

    @Override
    protected BinaryOp<AddSubOp> getOp(ArithmeticOpTable table) {
	return createOp(table);
    }

    /**
     * Both operands must already have LIR values of the same AMD64 vector kind.
     */
    @Override
    public void generate(NodeLIRBuilderTool nodeValueMap, ArithmeticLIRGeneratorTool gen) {
	Value a = nodeValueMap.operand(getX());
	Value b = nodeValueMap.operand(getY());
	AMD64Kind aKind = (AMD64Kind) a.getPlatformKind();
	assert aKind == b.getPlatformKind();

	VexRVMOp op;

	// Float elements pick VADDSUBPS; any other scalar kind picks VADDSUBPD, and the assertion
	// limits that case to double.
	if (aKind.getScalar() == AMD64Kind.SINGLE) {
	    op = VexRVMOp.VADDSUBPS;
	} else {
	    assert aKind.getScalar() == AMD64Kind.DOUBLE;
	    op = VexRVMOp.VADDSUBPD;
	}

	LIRGeneratorTool tool = nodeValueMap.getLIRGeneratorTool();
	Variable result = tool.newVariable(LIRKind.combine(a, b));

	// The register size is derived from the operand kind, so the instruction width follows the
	// vector width.
	tool.append(new AVXBinaryOp(op, AVXKind.getRegisterSize(aKind), result, tool.asAllocatable(a),
		tool.asAllocatable(b)));

	nodeValueMap.setResult(this, result);
    }
}
