/* Stand-in of the host compiler API, written from its callers in this project. */
package org.graalvm.compiler.core.common.calc;

/** A comparison condition between two values, signed or unsigned. */
public enum Condition {
    EQ,
    NE,
    LT,
    LE,
    GT,
    GE,
    BT,
    BE,
    AT,
    AE;

    /** A condition expressed through one of EQ, LT and BT, with the operands possibly swapped and the result possibly negated. */
    public static final class CanonicalizedCondition {
        private final CanonicalCondition canonicalCondition;
        private final boolean mirror;
        private final boolean negate;

        CanonicalizedCondition(CanonicalCondition canonicalCondition, boolean mirror, boolean negate) {
            this.canonicalCondition = canonicalCondition;
            this.mirror = mirror;
            this.negate = negate;
        }

        public CanonicalCondition getCanonicalCondition() {
            return canonicalCondition;
        }

        public boolean mustMirror() {
            return mirror;
        }

        public boolean mustNegate() {
            return negate;
        }
    }

    public CanonicalizedCondition canonicalize() {
        switch (this) {
            case EQ:
                return new CanonicalizedCondition(CanonicalCondition.EQ, false, false);
            case NE:
                return new CanonicalizedCondition(CanonicalCondition.EQ, false, true);
            case LT:
                return new CanonicalizedCondition(CanonicalCondition.LT, false, false);
            case LE:
                return new CanonicalizedCondition(CanonicalCondition.LT, true, true);
            case GT:
                return new CanonicalizedCondition(CanonicalCondition.LT, true, false);
            case GE:
                return new CanonicalizedCondition(CanonicalCondition.LT, false, true);
            case BT:
                return new CanonicalizedCondition(CanonicalCondition.BT, false, false);
            case BE:
                return new CanonicalizedCondition(CanonicalCondition.BT, true, true);
            case AT:
                return new CanonicalizedCondition(CanonicalCondition.BT, true, false);
            default:
                return new CanonicalizedCondition(CanonicalCondition.BT, false, true);
        }
    }

    public Condition negate() {
        switch (this) {
            case EQ:
                return NE;
            case NE:
                return EQ;
            case LT:
                return GE;
            case LE:
                return GT;
            case GT:
                return LE;
            case GE:
                return LT;
            case BT:
                return AE;
            case BE:
                return AT;
            case AT:
                return BE;
            default:
                return BT;
        }
    }

    /** The condition that holds for swapped operands. */
    public Condition mirror() {
        switch (this) {
            case LT:
                return GT;
            case LE:
                return GE;
            case GT:
                return LT;
            case GE:
                return LE;
            case BT:
                return AT;
            case BE:
                return AE;
            case AT:
                return BT;
            case AE:
                return BE;
            default:
                return this;
        }
    }

    public boolean isUnsigned() {
        return this == BT || this == BE || this == AT || this == AE;
    }

    /**
     * unorderedIsTrue is never read. Two longs always compare as ordered, so the flag could only
     * matter when folding floating-point values.
     */
    public boolean foldCondition(long x, long y, boolean unorderedIsTrue) {
        switch (this) {
            case EQ:
                return x == y;
            case NE:
                return x != y;
            case LT:
                return x < y;
            case LE:
                return x <= y;
            case GT:
                return x > y;
            case GE:
                return x >= y;
            case BT:
                return Long.compareUnsigned(x, y) < 0;
            case BE:
                return Long.compareUnsigned(x, y) <= 0;
            case AT:
                return Long.compareUnsigned(x, y) > 0;
            default:
                return Long.compareUnsigned(x, y) >= 0;
        }
    }
}
