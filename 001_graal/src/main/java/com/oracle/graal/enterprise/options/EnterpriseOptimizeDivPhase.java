/*
 * Replaces integer division and remainder by a non-zero constant with cheaper arithmetic.
 * Remainders are rewritten first, then signed and unsigned quotients. An unsigned quotient becomes
 * a high-half multiply by a constant, then an optional fix-up and a shift. computeMagicNumbers
 * derives that constant, the shift and an add flag for the divisor at the dividend's bit width W.
 * optimizeUnsignedDiv builds floating nodes from them and uses these to replace the fixed division
 * node.
 */
package com.oracle.graal.enterprise.options;

import org.graalvm.compiler.core.common.type.IntegerStamp;
import org.graalvm.compiler.nodes.ConstantNode;
import org.graalvm.compiler.nodes.NodeView;
import org.graalvm.compiler.nodes.StructuredGraph;
import org.graalvm.compiler.nodes.ValueNode;
import org.graalvm.compiler.nodes.calc.BinaryArithmeticNode;
import org.graalvm.compiler.nodes.calc.IntegerDivRemNode;
import org.graalvm.compiler.nodes.calc.SignedDivNode;
import org.graalvm.compiler.nodes.calc.UnsignedDivNode;
import org.graalvm.compiler.nodes.calc.UnsignedRemNode;
import org.graalvm.compiler.nodes.calc.UnsignedRightShiftNode;
import org.graalvm.compiler.phases.common.OptimizeDivPhase;
import org.graalvm.compiler.replacements.nodes.arithmetic.UnsignedMulHighNode;

/*
 * Replaces integer division and remainder by non-zero constants with cheaper arithmetic.
 *
 * In addition to the signed cases it also handles unsigned div and rem nodes.
 */
public class EnterpriseOptimizeDivPhase extends OptimizeDivPhase {
    @Override
    protected void run(StructuredGraph graph) {
        // convert rem to div
        // lower rem
        for (IntegerDivRemNode integerDivRemNode : graph.getNodes(IntegerDivRemNode.TYPE)) {
            // Remainders are handled before divisions, and the second loop queries the graph
            // again, so any division nodes added while rewriting remainders are also visited.
            if (integerDivRemNode.getOp() == IntegerDivRemNode.Op.REM) {
                if (divByNonZeroConstant(integerDivRemNode)) {
                    optimizeRem(integerDivRemNode);
                }
            }
        }

        // lower div
        for (IntegerDivRemNode integerDivRemNode : graph.getNodes(IntegerDivRemNode.TYPE)) {
            if (divByNonZeroConstant(integerDivRemNode)) {
                // Only signed and unsigned division nodes are rewritten; any other
                // IntegerDivRemNode is left as it is.
                if (integerDivRemNode instanceof SignedDivNode) {
                    optimizeSignedDiv((SignedDivNode) integerDivRemNode);
                } else if (integerDivRemNode instanceof UnsignedDivNode) {
                    optimizeUnsignedDiv((UnsignedDivNode) integerDivRemNode);
                }
            }
        }
    }

    @Override
    protected ValueNode createDiv(IntegerDivRemNode integerDivRemNode) {
        // An unsigned remainder needs an unsigned quotient, so it gets an UnsignedDivNode with the
        // same operands and zero check; every other node uses the parent's choice.
        if (integerDivRemNode instanceof UnsignedRemNode) {
            // x % y = x - (x/y)*y
            return UnsignedDivNode.create(integerDivRemNode.getX(), integerDivRemNode.getY(), integerDivRemNode.getZeroCheck(), NodeView.DEFAULT);
        } else {
            return super.createDiv(integerDivRemNode);
        }
    }

    private static void optimizeUnsignedDiv(UnsignedDivNode unsignedDivNode) {
        StructuredGraph graph = unsignedDivNode.graph();
        // The divisor is read as a signed long; computeMagicNumbers masks it back to its unsigned
        // value at width W.
        long divisor = unsignedDivNode.getY().asJavaConstant().asLong();
        int bits = ((IntegerStamp) unsignedDivNode.getX().stamp(NodeView.DEFAULT)).getBits();

        DivMagicData data = computeMagicNumbers(divisor, bits);

        // x/c == x * (((1<<(sizeof(x)*8+s))/c)+1))>>(s+sizeof(x)*8))
        ConstantNode cnst = ConstantNode.forIntegerBits(bits, data.multiplier, graph);
        // Worked example at 32 bits with divisor 3: multiplier 2863311531, shift 1, no add; for x
        // = 10 the high half of 10 * 2863311531 is 6, and 6 >>> 1 gives 3.
        ValueNode div = graph.unique(new UnsignedMulHighNode(cnst, unsignedDivNode.getX()));
        if (data.needsAdd) {
            assert data.shift > 0;
            // With the add flag the quotient is (((x - t) >>> 1) + t) >>> (shift - 1), where t is
            // the high product; halving before the add keeps x + t from overflowing W bits, and
            // this uses up one bit of the shift, so shift must be at least 1.
            div = BinaryArithmeticNode.add(graph, graph.maybeAddOrUnique(UnsignedRightShiftNode.create(BinaryArithmeticNode.sub(graph, unsignedDivNode.getX(), div, NodeView.DEFAULT),
                            ConstantNode.forInt(1, graph), NodeView.DEFAULT)), div, NodeView.DEFAULT);
            if (data.shift > 1) {
                div = graph.maybeAddOrUnique(UnsignedRightShiftNode.create(div, ConstantNode.forInt(data.shift - 1, graph), NodeView.DEFAULT));
            }
        } else if (data.shift > 0) {
            div = graph.maybeAddOrUnique(UnsignedRightShiftNode.create(div, ConstantNode.forInt(data.shift, graph), NodeView.DEFAULT));
        }
        graph.replaceFixedWithFloating(unsignedDivNode, div);
    }

    /**
     * Result of computeMagicNumbers: multiplier fits in W bits, shift lies between 0 and W, and
     * needsAdd marks a multiplier whose true value needs W + 1 bits.
     */
    private static class DivMagicData {
        /**
         * Multiplier and shift for found unsigned magic.
         */
        public long multiplier;
        public boolean needsAdd;
        public int shift;
    }

    /**
     * p starts at W - 1. Each pass doubles 2^p and updates the quotients and remainders of 2^p /
     * nc and (2^p - 1) / d. It stops once 2^p / nc exceeds d - 1 - r2 or p reaches 2W. d must be
     * non-zero; run calls this only after divByNonZeroConstant.
     */
    private static DivMagicData computeMagicNumbers(long divisor, int bits) {
        long mask = bits == 64 ? ~0L : (1L << bits) - 1L;
        DivMagicData data = new DivMagicData();
        data.needsAdd = false;

        // The constant is sign-extended, so a divisor with its top bit set is masked back to its
        // unsigned value.
        long d = divisor & mask;

        // nc is the largest W-bit value leaving remainder d - 1 modulo d: for d = 3 and W = 32,
        // (2^32 - 3) mod 3 is 1, so nc = 2^32 - 2.
        long nc = mask - Long.remainderUnsigned(-d & mask, d);
        int p = bits - 1;

        long q1 = Long.divideUnsigned(1L << p, nc);
        long r1 = (1L << p) - q1 * nc;

        long q2 = Long.divideUnsigned((1L << p) - 1, d);
        long r2 = (1L << p) - 1 - q2 * d;

        do {
            p++;
            if (Long.compareUnsigned(r1, nc - r1) >= 0) {
                q1 = (2 * q1 + 1) & mask;
                r1 = (2 * r1 - nc) & mask;
            } else {
                q1 = (2 * q1) & mask;
                r1 = (2 * r1) & mask;
            }

            if (Long.compareUnsigned(r2 + 1, d - r2) >= 0) {
                // A quotient already at the top bit loses it when doubled and masked, which sets
                // needsAdd.
                if (Long.compareUnsigned(q2, (1L << (bits - 1)) - 1) >= 0) {
                    data.needsAdd = true;
                }
                q2 = (2 * q2 + 1) & mask;
                r2 = (2 * r2 + 1 - d) & mask;
            } else {
                if (Long.compareUnsigned(q2, 1L << (bits - 1)) >= 0) {
                    data.needsAdd = true;
                }
                q2 = (2 * q2) & mask;
                r2 = (2 * r2 + 1) & mask;
            }
            long delta = d - 1 - r2;
            if (p < 2 * bits && (Long.compareUnsigned(q1, delta) < 0 || (q1 == delta && r1 == 0))) {
                continue;
            }
            break;
        } while (true);

        data.multiplier = q2 + 1;
        data.shift = p - (bits);

        return data;
    }
}
