/*
 * Extends the loop model so that a loop counts as counted when one of its exits follows an integer
 * comparison of an induction variable with a loop-invariant limit. The test may open the body or
 * close it. detectCounted finds that exit and rewrites the comparison as the condition for staying
 * in the loop. It checks from the stamps whether the variable can step over the limit and caches a
 * CheckedCountedLoopInfo in the inherited counted field. getLoopCountKind calls detectCounted
 * first, then reads that info together with the unsigned flag detectCounted leaves behind.
 */
package com.oracle.graal.enterprise.loop;

import org.graalvm.compiler.core.common.calc.Condition;
import org.graalvm.compiler.core.common.cfg.Loop;
import org.graalvm.compiler.core.common.type.IntegerStamp;
import org.graalvm.compiler.core.common.type.PrimitiveStamp;
import org.graalvm.compiler.nodes.AbstractBeginNode;
import org.graalvm.compiler.nodes.IfNode;
import org.graalvm.compiler.nodes.LoopExitNode;
import org.graalvm.compiler.nodes.NodeView;
import org.graalvm.compiler.nodes.ValueNode;
import org.graalvm.compiler.nodes.calc.CompareNode;
import org.graalvm.compiler.nodes.calc.NarrowNode;
import org.graalvm.compiler.nodes.calc.SignExtendNode;
import org.graalvm.compiler.nodes.cfg.Block;
import org.graalvm.compiler.nodes.loop.DerivedInductionVariable;
import org.graalvm.compiler.nodes.loop.InductionVariable;
import org.graalvm.compiler.nodes.loop.InductionVariable.Direction;
import org.graalvm.compiler.nodes.loop.LoopEx;
import org.graalvm.compiler.nodes.loop.LoopFragmentInside;
import org.graalvm.compiler.nodes.loop.LoopsData;

import jdk.vm.ci.code.CodeUtil;

/**
 * A loop whose exit test compares an induction variable, or a value derived from it, with a
 * loop-invariant limit, by any integer condition, at the loop header or at the end of the body
 * (inverted loops). Its counted form is a {@link CheckedCountedLoopInfo}, which records whether
 * the stamps rule out that the induction variable passes its limit without the test seeing it.
 * {@link #getLoopCountKind} tells what such a loop still lacks to be counted.
 */
public class CountedLoopEx extends LoopEx {

    /**
     * getLoopCountKind returns exactly one of these; the combined constant exists because the two
     * shortcomings are independent and may both hold.
     */
    public enum LoopCountKind {
        /** The trip count follows from the init, the limit and the stride. */
        COUNTED,
        /**
         * The exit test is unsigned and the init may be negative, so the unsigned order of the
         * values may differ from the order the induction variable runs through them. An unsigned
         * range guard on the loop begin rules that out.
         */
        UNSIGNED_INIT_POTENTIALLY_NEGATIVE,
        /** Both {@link #UNSIGNED_INIT_POTENTIALLY_NEGATIVE} and {@link #MISSING_PROTECTION}. */
        UNSIGNED_INIT_POTENTIALLY_NEGATIVE_MISSING_PROTECTION,
        /**
         * Nothing rules out that the induction variable steps over its limit (overflowing, or
         * stepping past the value a {@code !=} test waits for).
         */
        MISSING_PROTECTION
    }

    /**
     * Built lazily by inside() and reused, so every caller of inside() gets the same
     * CountedLoopFragment.
     */
    private LoopFragmentInside countedInside;
    /**
     * Set by detectCounted only when it records the counted info; it is meaningful only after
     * detectCounted has returned true.
     */
    private boolean unsignedExitTest;

    public CountedLoopEx(Loop<Block> loop, LoopsData data) {
        super(loop, data);
    }

    @Override
    public LoopFragmentInside inside() {
        if (countedInside == null) {
            countedInside = new CountedLoopFragment(this);
        }
        return countedInside;
    }

    /**
     * What the loop lacks to be counted, or null if no exit test of it has a counted shape. With
     * {@code assumeLimitChecked}, the limit counts as checked even where the stamps do not show it.
     */
    public LoopCountKind getLoopCountKind(boolean assumeLimitChecked) {
        // detectCounted also fills counted and unsignedExitTest, which the lines below read.
        if (!detectCounted()) {
            return null;
        }
        // The cast relies on detectCounted of this class storing a CheckedCountedLoopInfo.
        CheckedCountedLoopInfo info = (CheckedCountedLoopInfo) counted();
        boolean missingProtection = !assumeLimitChecked && !info.getLimitChecked();
        // The init is checked only for an unsigned exit test with no unsigned range guard on the
        // loop begin; for example, an init stamp of [-5, 10] under a BT test gives an UNSIGNED
        // kind, or the combined kind if the limit is also unchecked.
        boolean initPotentiallyNegative = unsignedExitTest && loopBegin().getUnsignedRangeGuard() == null &&
                        ((IntegerStamp) info.getLimitCheckedIV().initNode().stamp(NodeView.DEFAULT)).canBeNegative();
        if (initPotentiallyNegative) {
            return missingProtection ? LoopCountKind.UNSIGNED_INIT_POTENTIALLY_NEGATIVE_MISSING_PROTECTION : LoopCountKind.UNSIGNED_INIT_POTENTIALLY_NEGATIVE;
        }
        return missingProtection ? LoopCountKind.MISSING_PROTECTION : LoopCountKind.COUNTED;
    }

    /**
     * Takes the first loop exit that follows an integer comparison of an induction variable with
     * a constant stride and a loop-invariant limit, where the condition for staying in the loop
     * runs towards the limit in the direction of the stride.
     */
    @Override
    public boolean detectCounted() {
        // Once found, the counted info is kept; a later call neither searches again nor changes
        // unsignedExitTest.
        if (counted != null) {
            return true;
        }
        for (LoopExitNode exit : loopBegin().loopExits()) {
            // Only exits reached directly from an if whose condition is a comparison are
            // candidates; other exits are skipped, and the search goes on with the next exit.
            if (!(exit.predecessor() instanceof IfNode) || !(((IfNode) exit.predecessor()).condition() instanceof CompareNode)) {
                continue;
            }
            IfNode ifNode = (IfNode) exit.predecessor();
            CompareNode compare = (CompareNode) ifNode.condition();
            Condition stay = compare.condition().asCondition();
            InductionVariable iv = getInductionVariables().get(compare.getX());
            ValueNode limit = compare.getY();
            // If x is no induction variable, y is tried, and mirroring the condition keeps its
            // meaning: limit < i becomes i > limit.
            if (iv == null) {
                iv = getInductionVariables().get(compare.getY());
                limit = compare.getX();
                stay = stay.mirror();
            }
            // The limit must be defined outside the loop, the stride must be constant and the
            // direction known, or no trip count follows from init, limit and stride.
            if (iv == null || !isOutsideLoop(limit) || !iv.isConstantStride() || iv.direction() == null) {
                continue;
            }
            // The compare states when the true branch is taken; if that branch leaves the loop,
            // staying needs the negated condition: exiting on i >= n means staying while i < n.
            boolean exitsOnTrue = ifNode.trueSuccessor() == exit;
            if (exitsOnTrue) {
                stay = stay.negate();
            }
            // An exit whose staying condition moves the variable away from the limit, such as i >
            // n with i counting up, cannot bound the loop and is passed over.
            if (!runsTowardsLimit(stay, iv.direction())) {
                continue;
            }
            // inverted: the test ends the body instead of starting it at the header
            boolean inverted = ifNode.predecessor() != loopBegin();
            // For a test at the header, the body starts at the if's staying successor; for an
            // inverted loop the body starts at the loop begin.
            AbstractBeginNode body = inverted ? loopBegin() : ifNode.getSuccessor(!exitsOnTrue);
            // Inclusive conditions let the variable reach the limit itself, one step more than the
            // strict ones: from 0, i <= 9 runs ten times where i < 9 runs nine.
            boolean oneOff = stay == Condition.LE || stay == Condition.GE || stay == Condition.BE || stay == Condition.AE;
            unsignedExitTest = stay.isUnsigned();
            // Both the tested variable and the one it derives from are recorded, together with
            // whether the stamps prove that the limit is checked.
            counted = new CheckedCountedLoopInfo(this, iv, bodyInductionVariable(iv), ifNode, limit, limit, oneOff, body, true, isLimitChecked(stay, iv, limit));
            return true;
        }
        return false;
    }

    private static boolean runsTowardsLimit(Condition stay, Direction direction) {
        switch (stay) {
            case NE:
                return true;
            case LT:
            case LE:
            case BT:
            case BE:
                return direction == Direction.Up;
            case GT:
            case GE:
            case AT:
            case AE:
                return direction == Direction.Down;
            default:
                return false;
        }
    }

    /** The induction variable the tested one is derived from, or the tested one itself. */
    private static InductionVariable bodyInductionVariable(InductionVariable iv) {
        // Follows getBase through a chain of derived variables down to the first variable that is
        // not derived.
        InductionVariable result = iv;
        while (result instanceof DerivedInductionVariable) {
            result = ((DerivedInductionVariable) result).getBase();
        }
        return result;
    }

    /**
     * Whether the stamps rule out that the tested value steps over the limit: it cannot wrap
     * around while the staying condition holds, and for {@code !=} it moves by one from the init
     * towards the limit.
     */
    private static boolean isLimitChecked(Condition stay, InductionVariable iv, ValueNode limit) {
        IntegerStamp limitStamp = (IntegerStamp) limit.stamp(NodeView.DEFAULT);
        // All bounds below are taken at the limit's bit width.
        int bits = limitStamp.getBits();
        long stride = iv.constantStride();
        long max = CodeUtil.maxValue(bits);
        long min = CodeUtil.minValue(bits);
        long unsignedMax = CodeUtil.mask(bits);
        switch (stay) {
            case LT:
                // For i < limit the last value that stays is at most limit-1, and one stride more
                // must fit below max: with 32 bits and stride 4 the limit may be at most
                // 2147483644, so the largest step goes from 2147483643 to 2147483647.
                return limitStamp.upperBound() <= max - (stride - 1);
            case LE:
                // The inclusive test lets i reach the limit itself, so a whole stride must still
                // fit above it.
                return limitStamp.upperBound() <= max - stride;
            case GT:
                // Counting down, the stride is negative and -stride is its size; with stride -1
                // any limit passes, since i > limit keeps i at least min + 1 before the step.
                return limitStamp.lowerBound() >= min + (-stride - 1);
            case GE:
                return limitStamp.lowerBound() >= min - stride;
            case BT:
                // The unsigned cases mirror the signed ones, with 0 and the bit mask as the ends
                // and the bounds compared as unsigned longs.
                return Long.compareUnsigned(limitStamp.unsignedUpperBound(), unsignedMax - (stride - 1)) <= 0;
            case BE:
                return Long.compareUnsigned(limitStamp.unsignedUpperBound(), unsignedMax - stride) <= 0;
            case AT:
                // With stride -2, AT needs a limit of at least 1, so every i above it is at least
                // 2 and i-2 does not drop below 0.
                return Long.compareUnsigned(limitStamp.unsignedLowerBound(), -stride - 1) >= 0;
            case AE:
                return Long.compareUnsigned(limitStamp.unsignedLowerBound(), -stride) >= 0;
            case NE:
                IntegerStamp initStamp = (IntegerStamp) iv.initNode().stamp(NodeView.DEFAULT);
                // A != test stops only when the variable meets the limit exactly, so only strides
                // of 1 and -1 qualify, with the init on the near side: stride 1, an init of at
                // most 5 and a limit of at least 5 pass.
                if (stride == 1) {
                    return initStamp.upperBound() <= limitStamp.lowerBound();
                }
                return stride == -1 && initStamp.lowerBound() >= limitStamp.upperBound();
            default:
                return false;
        }
    }

    /**
     * The value as an integer as wide as the induction variable: sign-extended when narrower,
     * narrowed when wider. The limit of an exit test is as wide as the value it is compared with,
     * so for it this is the limit itself.
     */
    public static ValueNode alignValue(ValueNode value, InductionVariable iv) {
        // Widths come from the stamps: a 32-bit value against a 64-bit induction variable is
        // sign-extended to 64 bits, and a 64-bit value against a 32-bit variable is narrowed.
        int bits = PrimitiveStamp.getBits(iv.valueNode().stamp(NodeView.DEFAULT));
        int valueBits = PrimitiveStamp.getBits(value.stamp(NodeView.DEFAULT));
        if (valueBits < bits) {
            return SignExtendNode.create(value, bits, NodeView.DEFAULT);
        } else if (valueBits > bits) {
            return NarrowNode.create(value, bits, NodeView.DEFAULT);
        }
        return value;
    }
}
