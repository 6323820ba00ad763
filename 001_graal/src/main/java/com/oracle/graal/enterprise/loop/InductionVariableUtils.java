/*
 * Builds induction variables offset by one stride from an existing one, either one step before its
 * value (initialOf) or one step past its op node (nextOf). Basic variables get a new Sub or Add
 * node over the raw stride. Derived variables are rebuilt by first offsetting their base and then
 * reapplying their own derivation to it. Each result is registered in the loop's
 * induction-variable map, keyed by its value node. Because graph().unique lets a repeated request
 * find the same node, repeated calls return the registered variable instead of adding duplicates.
 */
package com.oracle.graal.enterprise.loop;

import org.graalvm.compiler.debug.GraalError;
import org.graalvm.compiler.nodes.ValueNode;
import org.graalvm.compiler.nodes.calc.AddNode;
import org.graalvm.compiler.nodes.calc.BinaryArithmeticNode;
import org.graalvm.compiler.nodes.calc.SubNode;
import org.graalvm.compiler.nodes.loop.BasicInductionVariable;
import org.graalvm.compiler.nodes.loop.DerivedInductionVariable;
import org.graalvm.compiler.nodes.loop.DerivedOffsetInductionVariable;
import org.graalvm.compiler.nodes.loop.InductionVariable;

public class InductionVariableUtils {

    /**
     * Derives an induction variable whose value is one stride behind the given one, reusing an
     * already registered one for the same value node if present.
     */
    @SuppressWarnings("unchecked")
    public static InductionVariable initialOf(InductionVariable iv) {
        // Anything that is not basic is cast to DerivedInductionVariable, so any other kind fails
        // with a ClassCastException.
        if (iv instanceof BasicInductionVariable) {
            return initialOfBasic((BasicInductionVariable) iv);
        }
        return initialOfDerived((DerivedInductionVariable) iv);
    }

    @SuppressWarnings("unchecked")
    private static InductionVariable initialOfBasic(BasicInductionVariable iv) {
        BinaryArithmeticNode init;
        if (iv.getOp() instanceof AddNode) {
            // For a variable i whose op is i + 4, this yields i - 4, the value one stride before
            // i.
            init = (BinaryArithmeticNode) iv.graph().unique(new SubNode(iv.valueNode(), iv.rawStride()));
        } else if (iv.getOp() instanceof SubNode) {
            init = (BinaryArithmeticNode) iv.graph().unique(new AddNode(iv.valueNode(), iv.rawStride()));
        } else {
            // Ops other than Add and Sub are not expected here and raise an error.
            throw GraalError.shouldNotReachHere();
        }
        InductionVariable result = iv.getLoop().getInductionVariables().get(init);
        if (result == null) {
            result = new DerivedOffsetInductionVariable(iv.getLoop(), iv, iv.rawStride(), init);
            iv.getLoop().getInductionVariables().put(init, result);
        }
        return result;
    }

    private static InductionVariable initialOfDerived(DerivedInductionVariable iv) {
        // The recursion ends at a basic variable, so a chain of derived variables is offset at its
        // root and then rebuilt upward.
        InductionVariable base = initialOf(iv.getBase());
        // The shifted base is fed through this variable's own derivation, and the map is checked
        // for the resulting node before a copy is made.
        ValueNode scaled = iv.copyValue(base);
        InductionVariable result = iv.getLoop().getInductionVariables().get(scaled);
        if (result == null) {
            result = iv.copy(base, scaled);
            iv.getLoop().getInductionVariables().put(scaled, result);
        }
        return result;
    }

    /**
     * Derives an induction variable whose value is one stride past the given one's op node,
     * reusing an already registered one for the same value node if present.
     */
    @SuppressWarnings("unchecked")
    static InductionVariable nextOf(InductionVariable iv) {
        if (iv instanceof BasicInductionVariable) {
            return nextOfBasic((BasicInductionVariable) iv);
        }
        return nextOfDerived((DerivedInductionVariable) iv);

    }

    static InductionVariable nextOfBasic(BasicInductionVariable iv) {
        BinaryArithmeticNode next;
        if (iv.getOp() instanceof AddNode) {
            // Builds on the op node rather than on the value, so for i with op i + 4 the result is
            // (i + 4) + 4, two strides past i.
            next = (BinaryArithmeticNode) iv.graph().unique(new AddNode(iv.getOp(), iv.rawStride()));
        } else if (iv.getOp() instanceof SubNode) {
            next = (BinaryArithmeticNode) iv.graph().unique(new SubNode(iv.getOp(), iv.rawStride()));
        } else {
            throw GraalError.shouldNotReachHere();
        }
        InductionVariable result = iv.getLoop().getInductionVariables().get(next);
        if (result == null) {
            result = new DerivedOffsetInductionVariable(iv.getLoop(), iv, iv.rawStride(), next);
            iv.getLoop().getInductionVariables().put(next, result);
        }
        return result;
    }

    static InductionVariable nextOfDerived(DerivedInductionVariable iv) {
        InductionVariable base = nextOf(iv.getBase());
        ValueNode scaled = iv.copyValue(base);
        InductionVariable result = iv.getLoop().getInductionVariables().get(scaled);
        if (result == null) {
            result = iv.copy(base, scaled);
            iv.getLoop().getInductionVariables().put(scaled, result);
        }
        return result;
    }
}
