/*
 * Breaks the offset input of an OffsetAddressNode into a base node, a folded constant offset and
 * the chain of nodes passed on the way from the offset down to that base, so that two accesses can
 * be compared by base and scale. decompose builds an address from a graph node: walkToBase records
 * the chain outermost node first, then computeConstantOffset folds that chain into the offset.
 * matches later folds the same chain into a scale with computeScale. Any step that meets an
 * unsupported node or a fold without a single constant result gives null instead of an address.
 */
package com.oracle.graal.enterprise.cse;

import java.util.ArrayList;
import java.util.Objects;

import jdk.vm.ci.meta.JavaConstant;

import org.graalvm.compiler.core.common.type.IntegerStamp;
import org.graalvm.compiler.core.common.type.Stamp;
import org.graalvm.compiler.nodes.ConstantNode;
import org.graalvm.compiler.nodes.NodeView;
import org.graalvm.compiler.nodes.ParameterNode;
import org.graalvm.compiler.nodes.PhiNode;
import org.graalvm.compiler.nodes.PiNode;
import org.graalvm.compiler.nodes.ValueNode;
import org.graalvm.compiler.nodes.calc.AddNode;
import org.graalvm.compiler.nodes.calc.AndNode;
import org.graalvm.compiler.nodes.calc.BinaryArithmeticNode;
import org.graalvm.compiler.nodes.calc.BinaryNode;
import org.graalvm.compiler.nodes.calc.OrNode;
import org.graalvm.compiler.nodes.calc.ShiftNode;
import org.graalvm.compiler.nodes.calc.SignExtendNode;
import org.graalvm.compiler.nodes.calc.SubNode;
import org.graalvm.compiler.nodes.calc.XorNode;
import org.graalvm.compiler.nodes.calc.ZeroExtendNode;
import org.graalvm.compiler.nodes.memory.FloatingReadNode;
import org.graalvm.compiler.nodes.memory.ReadNode;
import org.graalvm.compiler.nodes.memory.address.OffsetAddressNode;

final class MemoryAddress {
	
	// Provides a full decomposition of a constant- and variable-based offset,
	// such that the structure described:
	// byte[base + offset + scale_chain...]
	
	private final ArrayList<ValueNode> chain;
	/**
	 * Null only for a pure-constant offset; otherwise a phi, parameter, read, floating read, or a
	 * binary node whose operands are both non-constant.
	 */
	private final ValueNode base;
	/**
	 * The value the offset expression takes when the base is 0, as folded by
	 * computeConstantOffset.
	 */
	private final long offset;
	
	private MemoryAddress(ValueNode base, long offset, ArrayList<ValueNode> chain) {
		this.base = base;
		this.offset = offset;
		this.chain = chain;
	}
	
	public ValueNode getBase() {
		return base;
	}
	
	public long getOffset() {
		return offset;
	}
	
	public Iterable<ValueNode> getChain() {
		return chain;
	}
	
	/**
	 * Keeps the base and the very same chain list, so the result still matches this address and
	 * differs in equals only through the offset.
	 */
	public MemoryAddress withOffset(long newOffset) {
		return new MemoryAddress(base, newOffset, chain);
	}
	
	/**
	 * Returns null when a fold does not yield one constant; add, and, or, sub, xor, extend and pi
	 * nodes leave the scale as it is. Example: for (i << 3) + 16 the chain is [add, shift];
	 * walking from the end, the shift folds 1 << 3 to 8 and the add is skipped, so the scale is 8.
	 */
	private Long computeScale() {
		// Folds the chain, innermost node first, into a single scale factor
		long scale = 1;
		for (int i = chain.size() - 1; i > -1; i--) {
			ValueNode n = chain.get(i);
			if (n instanceof ShiftNode) {
				BinaryNode bn = (BinaryNode) n;
				// The running scale and the constant operand each get a single-value stamp of the
				// node's width, so foldStamp evaluates the operation on them; the constant keeps
				// the side it occupies, which matters for shifts.
				int bits = ((IntegerStamp) bn.stamp(NodeView.DEFAULT)).getBits();
				Stamp opStamp = IntegerStamp.create(bits, scale, scale);
				Stamp newSt;
				// walkToBase only chains binary nodes with one constant operand, so when X is not
				// constant, Y is.
				if (bn.getX().isConstant()) {
					long cval = bn.getX().asJavaConstant().asLong();
					newSt = bn.foldStamp(IntegerStamp.create(bits, cval, cval), opStamp);
				} else {
					long cval = bn.getY().asJavaConstant().asLong();
					newSt = bn.foldStamp(opStamp, IntegerStamp.create(bits, cval, cval));
				}
				if (!(newSt instanceof IntegerStamp)) {
					return null;
				}
				JavaConstant c = ((IntegerStamp)newSt).asConstant();
				if (c == null) {
					return null;
				}
				// Replaced rather than multiplied, because the fold already includes the previous
				// scale.
				scale = c.asLong();
			} else if (
					n instanceof BinaryArithmeticNode && 
					n.getNodeClass() != AddNode.TYPE && 
					n.getNodeClass() != AndNode.TYPE && 
					n.getNodeClass() != OrNode.TYPE  && 
					n.getNodeClass() != SubNode.TYPE && 
					n.getNodeClass() != XorNode.TYPE) {
				// Arithmetic other than add, and, or, sub and xor contributes to the scale
				BinaryNode bn = (BinaryNode) n;
				int bits = ((IntegerStamp) bn.stamp(NodeView.DEFAULT)).getBits();
				Stamp opStamp = IntegerStamp.create(bits, scale, scale);
				Stamp newSt;
				if (bn.getX().isConstant()) {
					long cval = bn.getX().asJavaConstant().asLong();
					newSt = bn.foldStamp(IntegerStamp.create(bits, cval, cval), opStamp);
				} else {
					long cval = bn.getY().asJavaConstant().asLong();
					newSt = bn.foldStamp(opStamp, IntegerStamp.create(bits, cval, cval));
				}
				if (!(newSt instanceof IntegerStamp)) {
					return null;
				}
				JavaConstant c = ((IntegerStamp)newSt).asConstant();
				if (c == null) {
					return null;
				}
				scale = c.asLong();
			}
		}
		return scale;
	}
	
	/**
	 * Compares bases by identity and then the folded scales; constant offsets are not compared, so
	 * accesses that differ only by a fixed displacement match. Two pure-constant addresses have
	 * null bases and empty chains, giving scale 1 each, so they always match.
	 */
	public boolean matches(MemoryAddress ma) {
		if (getBase() != ma.getBase()) {
			return false;
		}
		Long scale = computeScale();
		Long ScaleO = ma.computeScale();
		// A scale that failed to fold makes the address match nothing, not even itself.
		if (scale == null || ScaleO == null || !scale.equals(ScaleO)) {
			return false;
		}
		// Bases are the same, and we've collected equal scales
		return true;
	}
	
	/**
	 * Follows the offset expression down to its base, appending each node passed to chain,
	 * outermost first. A binary node with two non-constant operands becomes the base itself; a
	 * stamp that is not an IntegerStamp, or a node kind not listed, ends the walk with null. A
	 * binary node with two constant operands sends the walk on to a constant, which is not an
	 * accepted base, so that case also yields null.
	 */
	private static ValueNode walkToBase(ValueNode base, ArrayList<ValueNode> chain) {
		ValueNode update = base;
		for (;;) {
			if (update instanceof BinaryArithmeticNode || update instanceof ShiftNode) {
				BinaryNode bn = (BinaryNode) update;
				if (!(bn.stamp(NodeView.DEFAULT) instanceof IntegerStamp)) {
					return null;
				}
				if (bn.getX().isConstant()) {
					// A node with a constant operand joins the chain; continue with the other operand
					chain.add(bn);
					update = bn.getY();
				} else if (bn.getY().isConstant()) {
					chain.add(bn);
					update = bn.getX();
				} else {
					return update;
				}
			} else if (update instanceof ZeroExtendNode) {
				chain.add(update);
				update = ((ZeroExtendNode)update).getValue();
			} else if (update instanceof SignExtendNode) {
				chain.add(update);
				update = ((SignExtendNode)update).getValue();
			} else if (update instanceof PiNode) {
				chain.add(update);
				update = ((PiNode)update).getOriginalNode();
			} else if (update instanceof PhiNode || update instanceof ParameterNode || update instanceof ReadNode || update instanceof FloatingReadNode) {
				// update is the base
				return update;
			} else {
				// Offset form is not supported
				return null;
			}
		}
	}
	
	/**
	 * Applies every arithmetic and shift node in the chain to a running value that starts at 0.
	 * For (i << 3) + 16 the shift folds 0 << 3 to 0, then the add gives 16. Returns null if a fold
	 * gives no single constant.
	 */
	private static Long computeConstantOffset(ArrayList<ValueNode> chain) {
		// Folds the chain, innermost node first, into the constant offset
		long offset = 0;
		for (int i = chain.size() - 1; i > -1; i--) {
			ValueNode n = chain.get(i);
			if (n instanceof BinaryArithmeticNode || n instanceof ShiftNode) {
				BinaryNode bn = (BinaryNode) n;
				int bits = ((IntegerStamp) bn.stamp(NodeView.DEFAULT)).getBits();
				Stamp accStamp = IntegerStamp.create(bits, offset, offset);
				Stamp newSt;
				if (bn.getX().isConstant()) {
					long cval = bn.getX().asJavaConstant().asLong();
					newSt = bn.foldStamp(IntegerStamp.create(bits, cval, cval), accStamp);
				} else {
					long cval = bn.getY().asJavaConstant().asLong();
					newSt = bn.foldStamp(accStamp, IntegerStamp.create(bits, cval, cval));
				}
				if (!(newSt instanceof IntegerStamp)) {
					return null;
				}
				JavaConstant c = ((IntegerStamp)newSt).asConstant();
				if (c == null) {
					return null;
				}
				offset = c.asLong();
			}
		}
		return offset;
	}
	
	/**
	 * Returns null for a constant node without a Java constant, for an unsupported offset shape,
	 * or when the constant part does not fold.
	 */
	public static MemoryAddress decompose(OffsetAddressNode offsetN) {
		if (offsetN.getOffset() instanceof ConstantNode) {
			ConstantNode node = (ConstantNode) offsetN.getOffset();
			// base is null, shortcut for pure-constant offsets
			if (node.asJavaConstant() != null) {
				long nodeofs = node.asJavaConstant().asLong();
				return new MemoryAddress(null, nodeofs, new ArrayList<>());
			}
			return null;
		} else {
			ArrayList<ValueNode> chain = new ArrayList<>();
			ValueNode actual = walkToBase(offsetN.getOffset(), chain);
			if (actual == null) {
				return null;
			}
			Long offset = computeConstantOffset(chain);
			if (offset == null) {
				return null;
			}
			return new MemoryAddress(actual, offset.longValue(), chain);
		}
	}

	@Override
	public int hashCode() {
		// Uses the same three fields as equals, so equal addresses hash alike.
		return Objects.hash(base, offset, chain);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof MemoryAddress) {
			MemoryAddress other = (MemoryAddress) obj;
			// Unlike matches, equality needs the same offset and an equal chain list, not just the
			// same base and scale.
			return Objects.equals(this.base, other.base) && this.offset == other.offset && this.chain.equals(other.chain);
		} else {
			return false;
		}
	}
}
