/*
 * Keeps vector-stamped roots out of the scalar AArch64 instruction patterns that the inherited
 * match rules would otherwise form. Each overridden rule looks at the stamp of its root node. A
 * scalar root goes to the inherited rule unchanged. A vector root makes most rules return null,
 * and a few raise a GraalError instead. The numeric-kind checks used by the inherited rules are
 * also redirected, so that vector inputs are judged by their element stamps. The private helpers
 * read each node's stamp with the default node view and test whether it is a VectorStamp.
 */
package com.oracle.graal.enterprise.simd;

import com.oracle.graal.enterprise.vectorplugins.VectorStamp;

import java.util.function.Predicate;

import org.graalvm.compiler.core.aarch64.AArch64NodeMatchRules;
import org.graalvm.compiler.core.aarch64.AArch64PointerAddNode;
import org.graalvm.compiler.core.common.type.Stamp;
import org.graalvm.compiler.core.match.ComplexMatchResult;
import org.graalvm.compiler.debug.GraalError;
import org.graalvm.compiler.lir.gen.LIRGeneratorTool;
import org.graalvm.compiler.nodes.ConstantNode;
import org.graalvm.compiler.nodes.IfNode;
import org.graalvm.compiler.nodes.NodeView;
import org.graalvm.compiler.nodes.ValueNode;
import org.graalvm.compiler.nodes.calc.BinaryNode;
import org.graalvm.compiler.nodes.calc.IntegerLessThanNode;
import org.graalvm.compiler.nodes.calc.LeftShiftNode;
import org.graalvm.compiler.nodes.calc.MulNode;
import org.graalvm.compiler.nodes.calc.NarrowNode;
import org.graalvm.compiler.nodes.calc.RightShiftNode;
import org.graalvm.compiler.nodes.calc.SignExtendNode;
import org.graalvm.compiler.nodes.calc.UnaryNode;
import org.graalvm.compiler.nodes.calc.ZeroExtendNode;

import com.oracle.graal.enterprise.vectorlir.ArithmeticLIRTool;

// Keeps the scalar AArch64 match rules from firing on nodes with vector stamps.
public class VectorAArch64MatchRules extends AArch64NodeMatchRules {

	/**
	 * Expects the generator's arithmetic tool to be an ArithmeticLIRTool; the assert checks this
	 * only when assertions are enabled, so a different tool is otherwise not caught here.
	 */
	public VectorAArch64MatchRules(LIRGeneratorTool gen) {
		super(gen);
		assert gen.getArithmetic() instanceof ArithmeticLIRTool;

	}

	/**
	 * Returns true as soon as one node has a vector stamp, so a mix of one vector and one scalar
	 * node counts as vector input; an empty array gives false.
	 */
	private static boolean hasVectorInput(ValueNode... nodes) {
		for(ValueNode node : nodes) {
			if(node.stamp(NodeView.DEFAULT) instanceof VectorStamp) {
				return true;
			}
		}
		return false;
	}
	
	private static boolean isVector(ValueNode node) {
		return node.stamp(NodeView.DEFAULT) instanceof VectorStamp;
	}
	
	/**
	 * Compares every node's vectorness with the first node's: (vector, vector) or (scalar, scalar,
	 * scalar) give true, while (vector, scalar) gives false. It reads nodes[0] without a length
	 * check, so it needs at least one node; every caller here passes two or more.
	 */
	private static boolean allSameVectorness(ValueNode... nodes) {
		boolean allVector = nodes[0].stamp(NodeView.DEFAULT) instanceof VectorStamp;
		for(int i = 1; i < nodes.length; i += 1) {
			if(allVector != nodes[i].stamp(NodeView.DEFAULT) instanceof  VectorStamp) {
				return false;
			}
		}
		return true;
	}

	// True only if every node has a vector stamp whose first element stamp satisfies the predicate.
	private static boolean allVectorStampsMatch(Predicate<Stamp> pred, ValueNode... nodes) {
		// An empty array gives true because no node fails, and the stamps of lanes other than the
		// first are not examined.
		for(ValueNode node : nodes) {
			Stamp stamp = node.stamp(NodeView.DEFAULT);
			if(stamp instanceof VectorStamp vs) {
				if(!pred.test(vs.getElementStamp(0))) {
					return false;
				}
			} else {
				// A scalar node among vector ones fails the whole set rather than being handed to
				// the scalar check.
				return false;
			}
		}
		return true;
		
	}
	
	@Override
	protected boolean isNumericInteger(ValueNode... nodes) {
		// With any vector node present the inherited scalar check is skipped entirely, so an int
		// vector paired with a scalar int gives false rather than true.
		if(hasVectorInput(nodes)) {
			return allVectorStampsMatch((stamp) -> stamp.getStackKind().isNumericInteger(), nodes);
		} else {
			return super.isNumericInteger(nodes);
		}
	}
	
	@Override
	protected boolean isNumericFloat(ValueNode... nodes) {
		// Same split as the integer check: any vector input means all nodes must be vectors whose
		// element-0 stack kind is a numeric float.
		if(hasVectorInput(nodes)) {
			return allVectorStampsMatch((stamp) -> stamp.getStackKind().isNumericFloat(), nodes);
		} else {
			return super.isNumericFloat(nodes);
		}
	}
	
    @Override
    public ComplexMatchResult mergeSignExtendByShiftIntoAddSub(BinaryNode binary, LeftShiftNode shift, ValueNode src, ValueNode a, ValueNode b) {
    	// Like the asserts in the rules below, this runs only with assertions enabled; without
    	// them the decision rests on the root node's stamp alone.
    	assert allSameVectorness(binary, shift, src, a, b);
    	// Returning null declines this pattern, so a vector add or subtract is not merged with its
    	// sign-extending shift and the nodes are generated without this rule.
    	if(isVector(binary)) {
    		return null;
    	} else {
    		return super.mergeSignExtendByShiftIntoAddSub(binary, shift, src, a, b);
    	}
    }
    
    @Override
    public ComplexMatchResult mergeShiftDowncastIntoAddSub(BinaryNode binary, LeftShiftNode shift, ConstantNode amount, ValueNode src, ValueNode a) {
    	assert allSameVectorness(binary, shift, src, a, amount);
    	if(isVector(binary)) {
    		return null;
    	} else {
    		return super.mergeShiftDowncastIntoAddSub(binary, shift, amount, src, a);
    	}
    }
    @Override
    public ComplexMatchResult mergePairShiftIntoAddSub(BinaryNode binary, RightShiftNode rightShift, ValueNode a, ValueNode b) {
    	assert allSameVectorness(binary, rightShift, a, b);
    	if(isVector(binary)) {
    		return null;
    	} else {
    		return super.mergePairShiftIntoAddSub(binary, rightShift, a, b);
    	}
    }
    @Override
    public ComplexMatchResult mergeShiftedPairShiftIntoAddSub(BinaryNode binary, LeftShiftNode shift, RightShiftNode rightShift, ValueNode a, ValueNode b) {
    	assert allSameVectorness(binary, shift, rightShift, a, b);
    	if(isVector(binary)) {
    		return null;
    	} else {
    		return super.mergeShiftedPairShiftIntoAddSub(binary, shift, rightShift, a, b);
    	}
    }
    @Override
    public ComplexMatchResult extendedPointerAddShift(AArch64PointerAddNode address) {
    	// A vector pointer-add address is treated as impossible: instead of declining with null,
    	// this raises a GraalError, so reaching it with a vector stamp aborts the match.
    	if(isVector(address)) {
    		throw GraalError.shouldNotReachHere();
    	} else {
    		return super.extendedPointerAddShift(address);
    	}
    }
    
    @Override
    public ComplexMatchResult unsignedBitField(BinaryNode shift, ValueNode value, ConstantNode a) {
    	assert allSameVectorness(shift, value, a);
    	// Bit-field extraction is a scalar pattern, so a vector shift root is declined even when
    	// the constant operand would fit.
    	if(isVector(shift)) {
    		return null;
    	} else {
    		return super.unsignedBitField(shift, value, a);
    	}
    }
    @Override
    public ComplexMatchResult unsignedExtBitField(ZeroExtendNode ext, BinaryNode shift, ValueNode value, ConstantNode a) {
    	assert allSameVectorness(ext, shift, value, a);
    	if(isVector(ext)) {
    		return null;
    	} else {
    		return super.unsignedExtBitField(ext, shift, value, a);
    	}
    }
	@Override
    public ComplexMatchResult signedBitField(LeftShiftNode shift, ValueNode value) {
		assert allSameVectorness(shift, value);

    	if(isVector(shift)) {
    		return null;
    	} else { 
    		return super.signedBitField(shift, value);
    	}
    }
	@Override
    public ComplexMatchResult bitFieldMove(BinaryNode root, LeftShiftNode rightShift, ValueNode a) {
		assert allSameVectorness(root, rightShift, a);
		if(isVector(root)) {
			return null;
		} else {
			return super.bitFieldMove(root, rightShift, a);
		}
    }
	@Override
    public ComplexMatchResult rotationConstant(ValueNode root, ValueNode leftShiftOp, ValueNode rightShiftOp, ValueNode a) {
		assert allSameVectorness(root, leftShiftOp, rightShiftOp, a);
		if(isVector(root)) {
			return null;
		} else {
			return super.rotationConstant(root, leftShiftOp, rightShiftOp, a);
		}
    }

	@Override
    public ComplexMatchResult rotationExpander(ValueNode root, ValueNode dst, ValueNode shift, ValueNode sub) {
		// Only the root and the shift must agree in vectorness; dst and sub are required to be
		// scalar whatever the root is.
		assert allSameVectorness(root, shift);
		assert !isVector(dst);
		assert !isVector(sub);
		if (isVector(root)) {
			return null;
		} else {
			return super.rotationExpander(root, dst, shift, sub);
		}
	}
	@Override
    public ComplexMatchResult addSubShift(BinaryNode root, ValueNode src, BinaryNode shift) {
		assert allSameVectorness(root, src, shift);
		if(isVector(root)) {
			return null;
		} else {
			return super.addSubShift(root, src, shift);
		}
    }
	@Override
    public ComplexMatchResult logicShift(BinaryNode root, ValueNode src, BinaryNode shift) {
		assert allSameVectorness(root, src, shift);
		if(isVector(root)) {
			return null;
		} else {
			return super.logicShift(root, src, shift);
		}
	}

	@Override
	public ComplexMatchResult bitwiseNotXor(ValueNode root, ValueNode src) {
		assert allSameVectorness(root, src);
		if(isVector(root)) {
			return null;
		} else {
			return super.bitwiseNotXor(root, src);
		}
	}
	
   @Override
   public ComplexMatchResult signedMultiplyAddSubLong(BinaryNode binary, MulNode mul, ValueNode n, ValueNode m, ValueNode a) {
	   assert allSameVectorness(binary, mul, n, m, a);
	   // Multiply-add and multiply-negate long rules decline vector roots the same way, so no
	   // long-multiply fusion is attempted on vectors.
	   if(isVector(binary)) {
		   return null;
	   } else {
		   return super.signedMultiplyAddSubLong(binary, mul, n, m, a);
	   }
   }
   
   @Override
   public ComplexMatchResult signedMultiplyNegLong(MulNode root, SignExtendNode n, SignExtendNode m, ValueNode a, ValueNode nga) {
	   assert allSameVectorness(root, n, m, a, nga);
	   if(isVector(root)) {
		   return null;
	   } else {
		   return super.signedMultiplyNegLong(root, n, m, a, nga);
	   }
   }
   @Override
   public ComplexMatchResult signedMultiplyLong(MulNode mul, ValueNode x, ValueNode y) {
	   assert allSameVectorness(mul, x, y);
	   if(isVector(mul)) {
		   return null;
	   } else {
		   return super.signedMultiplyLong(mul, x, y);
	   }
   }
   
   @Override
   public ComplexMatchResult elideL2IForBinary(BinaryNode binary, NarrowNode narrow) {
	   // Both the binary node and the narrow must agree in vectorness; a vector root keeps the
	   // narrow as its own node instead of eliding it.
	   assert allSameVectorness(binary, narrow);
	   if(isVector(binary)) {
		   return null;
	   } else {
		   return super.elideL2IForBinary(binary, narrow);
	   }
   }

   @Override
   public ComplexMatchResult mergeDowncastIntoAddSub(BinaryNode root, ValueNode src, ValueNode a, ConstantNode b) {
	   assert allSameVectorness(root, src, a, b);
	   if(isVector(root)) {
		   return null;
	   } else {
		   return super.mergeDowncastIntoAddSub(root, src, a, b);
	   }
   }
   
   @Override
   public ComplexMatchResult mergeSignExtendIntoAddSub(BinaryNode binary, UnaryNode src, ValueNode n, ValueNode m) {
	   assert allSameVectorness(binary, src, n, m);
	   if(isVector(binary)) {
		   return null;
	   } else {
		   return super.mergeSignExtendIntoAddSub(binary, src, n, m);
	   }
   }

   @Override
   public ComplexMatchResult elideL2IForUnary(UnaryNode root, NarrowNode n) {
	   assert allSameVectorness(root, n);
	   if(isVector(root)) {
		   return null;
	   } else {
		   return super.elideL2IForUnary(root, n);
	   }
   }

   @Override
   public ComplexMatchResult testBitAndBranch(IfNode root, ValueNode n, ConstantNode m) {
	   // Branch roots with a vector stamp are treated as unreachable and raise an error instead of
	   // declining with null.
	   assert allSameVectorness(root, n, m);
	   if(isVector(root)) {
		   throw GraalError.shouldNotReachHere();
	   } else {
		   return super.testBitAndBranch(root, n, m);
	   }
   }
   @Override
   public ComplexMatchResult checkNegativeAndBranch(IfNode root, IntegerLessThanNode n, ValueNode m, ConstantNode zero) {
	   assert allSameVectorness(root, n, m, zero);
	   // As with the bit-test branch, a vector root here raises an error; the compared value and
	   // the zero constant must share the root's vectorness.
	   if(isVector(root)) {
		   throw GraalError.shouldNotReachHere();
	   } else {
		   return super.checkNegativeAndBranch(root, n, m, zero);
	   }
   }

   @Override
   public ComplexMatchResult mergeNarrowExtend(UnaryNode ext, ValueNode n) {
	   assert allSameVectorness(ext, n);
	   // Narrow-then-extend merging is declined for vector extensions just like the other vector
	   // roots.
	   if(isVector(ext)) {
		   return null;
	   } else {
	   	   return super.mergeNarrowExtend(ext, n);
	   }
   }
}
