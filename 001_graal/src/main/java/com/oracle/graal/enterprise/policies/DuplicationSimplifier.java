/*
 * Runs a partial-unroll policy's checks on a loop in a fixed order: isUnrollCandidate on the
 * loop's shape and options, then estimateDuplicationSize, whose result feeds both fitsSizeLimit
 * and isUnrollBeneficial. Every method is static and keeps no state. A refusal is recorded by
 * incrementing a CounterKey the caller passes, except in simplify, which uses this class's two
 * counters. The options are read from the loop begin's OptionValues on each call.
 */
package com.oracle.graal.enterprise.policies;

import org.graalvm.compiler.debug.CounterKey;
import org.graalvm.compiler.debug.DebugContext;
import org.graalvm.compiler.graph.Node;
import org.graalvm.compiler.nodes.AbstractBeginNode;
import org.graalvm.compiler.nodes.ControlSinkNode;
import org.graalvm.compiler.nodes.FixedNode;
import org.graalvm.compiler.nodes.LoopBeginNode;
import org.graalvm.compiler.nodes.LoopEndNode;
import org.graalvm.compiler.nodes.LoopExitNode;
import org.graalvm.compiler.nodes.StructuredGraph;
import org.graalvm.compiler.nodes.loop.LoopEx;
import org.graalvm.compiler.nodes.spi.CoreProviders;
import org.graalvm.compiler.options.OptionValues;

import com.oracle.graal.enterprise.options.PartialUnrollPhase.PartialUnrollOptions;
import com.oracle.graal.enterprise.vectorization.VectorizationAnalysis;

/**
 * The partial-unrolling steps the loop policies share, each counting why it refused a loop: the
 * loop shape, the size of the body copied per unrolled iteration, and the cost/benefit check.
 */
public final class DuplicationSimplifier {
    /**
     * Shared by every simplify call; bumped when RespectVectorization refuses a loop.
     */
    private static final CounterKey notVectorizableCounter = DebugContext.counter("Enterprise_Duplication_NotSimplified_Vectorizable");
    /**
     * Bumped when a loop's frequency is under PartialUnrollMinFrequency.
     */
    private static final CounterKey notTooLowFrequencyCounter = DebugContext.counter("Enterprise_Duplication_NotSimplified_TooLowFrequency");

    private DuplicationSimplifier() {
    }

    /**
     * The loops that the duplication may simplify: those that are candidates for unrolling.
     */
    public static boolean simplify(LoopEx loop, StructuredGraph graph, CoreProviders providers) {
        return isUnrollCandidate(loop, providers, notVectorizableCounter, notTooLowFrequencyCounter);
    }

    /**
     * A counted loop whose shape the PartialUnrollOptions allow, that is not left to the
     * vectorizer (RespectVectorization) and runs at least PartialUnrollMinFrequency times.
     */
    public static boolean isUnrollCandidate(LoopEx loop, CoreProviders context, CounterKey notVectorizable, CounterKey notTooLowFrequency) {
        LoopBeginNode loopBegin = loop.loopBegin();
        OptionValues options = loopBegin.getOptions();
        DebugContext debug = loopBegin.getDebug();
        // The later checks read loop.counted(), both directly and through isEmpty's limit test, so
        // a loop that is not counted is refused before it reaches them.
        if (!loop.detectCounted()) {
            return false;
        }
        if (loop.counted().isInverted() && !PartialUnrollOptions.UnrollInvertedLoops.getValue(options)) {
            return false;
        }
        if (loopBegin.getLoopEndCount() > 1 && !PartialUnrollOptions.UnrollMultiEndLoops.getValue(options)) {
            return false;
        }
        if (loopBegin.loopExits().count() > 1 && !PartialUnrollOptions.UnrollMultiExitLoops.getValue(options)) {
            return false;
        }
        if (isEmpty(loop) && !PartialUnrollOptions.UnrollEmptyLoops.getValue(options)) {
            return false;
        }
        // The vectorization analysis runs only when RespectVectorization is set, after the cheaper
        // shape checks; any non-null result refuses the loop.
        if (PartialUnrollOptions.RespectVectorization.getValue(options) && VectorizationAnalysis.analyze(loop, true, context) != null) {
            notVectorizable.increment(debug);
            return false;
        }
        // Example: with PartialUnrollMinFrequency at 10, a loop of frequency 9.5 is refused and
        // counted, while one of exactly 10 passes.
        if (loopBegin.loopFrequency() < PartialUnrollOptions.PartialUnrollMinFrequency.getValue(options)) {
            notTooLowFrequency.increment(debug);
            return false;
        }
        return true;
    }

    /** A loop whose only fixed nodes are begins, its limit test and its loop ends. */
    private static boolean isEmpty(LoopEx loop) {
        for (Node node : loop.inside().nodes()) {
            // Floating nodes never make a loop non-empty. Among fixed nodes, only begins, loop
            // ends and the counted loop's limit test are allowed, so a single store inside the
            // loop makes it non-empty.
            if (node instanceof FixedNode && !(node instanceof AbstractBeginNode) && !(node instanceof LoopEndNode) && node != loop.counted().getLimitTest()) {
                return false;
            }
        }
        return true;
    }

    /** The nodes an unrolled iteration copies: the loop body. */
    public static int estimateDuplicationSize(LoopEx loop) {
        // Counts every node inside the loop, floating ones included, so the figure is a node count
        // and not a code size.
        return loop.inside().nodes().count();
    }

    public static boolean fitsSizeLimit(LoopEx loop, int maxSize, int duplicationSize, CounterKey notLoopSize) {
        // A size equal to maxSize still fits; only a larger one is refused and counted.
        if (duplicationSize > maxSize) {
            notLoopSize.increment(loop.loopBegin().getDebug());
            return false;
        }
        return true;
    }

    /**
     * Unrolling maxIterations times copies the body maxIterations - 1 times, plus MultiExitCostFactor
     * nodes for each further exit (MultiExitCostFactorSink for an exit into a control sink); the
     * cost is divided by the cost reduction factor. The benefit is the loop control (one test and
     * one step per induction variable) saved on each of those iterations, weighted by the loop
     * frequency. ForceUnroll unrolls every candidate.
     */
    public static boolean isUnrollBeneficial(LoopEx loop, int duplicationSize, CoreProviders context, CounterKey notBeneficial, CounterKey unrolled, int costReductionFactor,
                    int maxIterations) {
        LoopBeginNode loopBegin = loop.loopBegin();
        OptionValues options = loopBegin.getOptions();
        DebugContext debug = loopBegin.getDebug();
        if (!PartialUnrollOptions.ForceUnroll.getValue(options)) {
            int exitCost = 0;
            // The first exit in loopExits order is free, and each further one adds its factor, so
            // that order decides which exit is waived. Example: three exits, the third ending in a
            // control sink, cost MultiExitCostFactor plus MultiExitCostFactorSink.
            boolean first = true;
            for (LoopExitNode exit : loopBegin.loopExits()) {
                if (!first) {
                    exitCost += exit.next() instanceof ControlSinkNode ? PartialUnrollOptions.MultiExitCostFactorSink.getValue(options) : PartialUnrollOptions.MultiExitCostFactor.getValue(options);
                }
                first = false;
            }
            // Example: 20 body nodes, maxIterations 4, one exit and a cost reduction factor of 2
            // give a cost of 20 * 3 / 2 = 30. With two induction variables and loop frequency 4,
            // the benefit is 3 * 3 * 4 = 36, so the loop is unrolled. With maxIterations 1 and one
            // exit, cost and benefit are both 0, and since 0 is not below 0 the loop passes.
            double cost = (double) (duplicationSize * (maxIterations - 1) + exitCost) / costReductionFactor;
            double benefit = (loop.getInductionVariables().size() + 1) * (maxIterations - 1) * loopBegin.loopFrequency();
            if (benefit < cost) {
                notBeneficial.increment(debug);
                return false;
            }
        }
        // Counted on success whether or not ForceUnroll skipped the cost check.
        unrolled.increment(debug);
        return true;
    }
}
