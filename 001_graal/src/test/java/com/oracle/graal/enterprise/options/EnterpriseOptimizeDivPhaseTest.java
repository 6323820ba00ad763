/*
 * Builds a fresh graph for each divisor, width and operation, holding one unsigned division or
 * remainder of a parameter by a constant. It applies the mid tier of a started AMD64 backend and
 * checks that no division node is left. evaluate then puts a dividend in place of the parameter
 * and folds the graph to a constant, which check compares with Long.divideUnsigned or
 * Long.remainderUnsigned. evaluate deletes the parameter, so each rewritten graph serves one
 * dividend only, and divide runs again before every evaluation.
 */
package com.oracle.graal.enterprise.options;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.graalvm.compiler.core.common.type.StampFactory;
import org.graalvm.compiler.core.common.type.StampPair;
import org.graalvm.compiler.debug.DebugContext;
import org.graalvm.compiler.hotspot.CompilerLauncher;
import org.graalvm.compiler.hotspot.HotSpotBackend;
import org.graalvm.compiler.nodes.ConstantNode;
import org.graalvm.compiler.nodes.ParameterNode;
import org.graalvm.compiler.nodes.ReturnNode;
import org.graalvm.compiler.nodes.StructuredGraph;
import org.graalvm.compiler.nodes.ValueNode;
import org.graalvm.compiler.nodes.calc.IntegerDivRemNode;
import org.graalvm.compiler.nodes.calc.UnsignedDivNode;
import org.graalvm.compiler.nodes.calc.UnsignedRemNode;
import org.graalvm.compiler.options.OptionValues;
import org.graalvm.compiler.phases.OptimisticOptimizations;
import org.graalvm.compiler.phases.PhaseSuite;
import org.graalvm.compiler.phases.common.CanonicalizerPhase;
import org.graalvm.compiler.phases.tiers.MidTierContext;
import org.graalvm.compiler.replacements.nodes.arithmetic.UnsignedMulHighNode;
import org.junit.jupiter.api.Test;

import com.oracle.graal.enterprise.hotspot.HostStart;

import jdk.vm.ci.code.CodeUtil;

/**
 * Through the started mid tier, unsigned division and remainder by a constant become a
 * multiply-high and shifts (by one, {@code x} and zero); setting the dividend afterwards and
 * folding gives the exact quotient and remainder.
 */
class EnterpriseOptimizeDivPhaseTest {
    /**
     * Backend and mid tier are built once and shared; the same mid tier is applied to every fresh
     * graph.
     */
    private static final HotSpotBackend BACKEND = HostStart.backend(CompilerLauncher.target("amd64").arch, HostStart.OPTIONS);
    private static final PhaseSuite<MidTierContext> MID_TIER = BACKEND.getProviders().getSuites().createSuites(HostStart.OPTIONS).getMidTier();
    /**
     * Each list holds 1, small divisors, a power of two, and values at or above the signed
     * maximum, where only unsigned arithmetic gives the right result. 0xFFFFFFFF and -1L are the
     * all-ones divisors.
     */
    private static final long[] DIVISORS_32 = {1, 2, 3, 5, 7, 10, 16, 641, 1000000007, 0x7FFFFFFFL, 0x80000001L, 0xFFFFFFFFL};
    private static final long[] DIVISORS_64 = {1, 3, 7, 10, 1L << 40, 1000000007, 0x7FFFFFFFFFFFFFFFL, 0x8000000000000001L, -1L};

    private StructuredGraph graph;
    private ParameterNode x;
    private ReturnNode ret;

    private void divide(boolean remainder, int bits, long divisor) {
        OptionValues options = new OptionValues(OptionValues.newOptionMap());
        graph = new StructuredGraph.Builder(options, DebugContext.forOptions(options)).build();
        x = graph.addWithoutUnique(new ParameterNode(0, StampPair.createSingle(StampFactory.forInteger(bits))));
        ValueNode y = ConstantNode.forIntegerBits(bits, divisor, graph);
        // The node sits in the fixed chain between start and return, so the mid tier meets it as a
        // fixed division.
        IntegerDivRemNode op = graph.add(remainder ? new UnsignedRemNode(x, y, null) : new UnsignedDivNode(x, y, null));
        ret = graph.add(new ReturnNode(op));
        graph.start().setNext(op);
        op.setNext(ret);
        MID_TIER.apply(graph, new MidTierContext(BACKEND.getProviders(), BACKEND, OptimisticOptimizations.ALL, null));
        // No division or remainder may survive. Divisor 1 needs no multiply, and every other
        // divisor needs exactly one mul-high.
        assertTrue(graph.getNodes().filter(IntegerDivRemNode.class).isEmpty(), graph.toString());
        assertEquals(divisor == 1 ? 0 : 1, graph.getNodes().filter(UnsignedMulHighNode.class).count());
    }

    /** The result of the rewritten graph for one dividend. */
    private long evaluate(int bits, long dividend) {
        x.replaceAtUsagesAndDelete(ConstantNode.forIntegerBits(bits, dividend, graph));
        CanonicalizerPhase.create().apply(graph, null);
        // A 32-bit constant reads back sign-extended, so masking restores the unsigned value: an
        // int result 0xFFFFFFFE comes back as -2 and masks to 4294967294.
        return ret.result().asJavaConstant().asLong() & CodeUtil.mask(bits);
    }

    private void check(int bits, long[] divisors) {
        long mask = CodeUtil.mask(bits);
        long[] dividends = {0, 1, 6, 7, 100, 123456789, 0x7FFFFFFFL, 0x80000000L, 0xFFFFFFFEL, 0x8000000000000000L, 0x123456789ABCDEF0L, -1L};
        for (long divisor : divisors) {
            for (long any : dividends) {
                // Besides the masked common dividend, divisor - 1 and the divisor itself probe the
                // step of the quotient. For 7 they give 0 remainder 6 and 1 remainder 0.
                for (long dividend : new long[]{any & mask, (divisor - 1) & mask, divisor & mask}) {
                    for (boolean remainder : new boolean[]{false, true}) {
                        divide(remainder, bits, divisor);
                        // The mask zero-extends both operands to the width, so the unsigned long
                        // operations give the expected result for 32 and 64 bits alike.
                        long expected = remainder ? Long.remainderUnsigned(dividend, divisor & mask) : Long.divideUnsigned(dividend, divisor & mask);
                        assertEquals(expected, evaluate(bits, dividend), (remainder ? "%" : "/") + " " + Long.toUnsignedString(divisor & mask) + " of " + Long.toUnsignedString(dividend));
                    }
                }
            }
        }
    }

    @Test
    void unsignedDivisionByConstantGivesExactQuotients() {
        divide(false, 32, 7);
        UnsignedMulHighNode mulHigh = graph.getNodes().filter(UnsignedMulHighNode.class).first();
        // Pins the multiplier the rewrite chooses for 7, read as an int.
        assertEquals(0x24924925, mulHigh.getX().asJavaConstant().asInt());
        // The emitted code of this graph starts with the multiply-high; check then rebuilds the
        // graph for every case.
        assertTrue(BACKEND.emitCode(graph).get(0).startsWith("mulh "));
        check(32, DIVISORS_32);
        check(64, DIVISORS_64);
    }
}
