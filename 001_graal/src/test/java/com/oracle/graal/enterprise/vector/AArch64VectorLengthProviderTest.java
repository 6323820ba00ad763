/*
 * Exercises AArch64VectorLengthProvider on a target with FP and ASIMD, checking lane counts per
 * element kind and how three static flags switch off individual vector costs. All tests read the
 * same MODEL, so a flag change shows up on the next call without rebuilding the provider. The
 * flags are shared static state, and the second test puts all of them back to true in a finally
 * block so later tests see them enabled.
 */
package com.oracle.graal.enterprise.vector;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.EnumSet;
import java.util.List;

import org.graalvm.compiler.core.common.type.Stamp;
import org.graalvm.compiler.core.common.type.StampFactory;
import org.junit.jupiter.api.Test;

import jdk.vm.ci.aarch64.AArch64;
import jdk.vm.ci.meta.JavaKind;

class AArch64VectorLengthProviderTest {
    private static final AArch64VectorLengthProvider MODEL = new AArch64VectorLengthProvider(new AArch64(EnumSet.of(AArch64.CPUFeature.FP, AArch64.CPUFeature.ASIMD),
                    EnumSet.noneOf(AArch64.Flag.class)), 4, 8, 16);
    private static final Stamp INT = StampFactory.forInteger(32);

    @Test
    void lanesArePowersOfTwoThatFitSixteenBytesAndTheMinimumOfTheirKind() {
        // Ints: 7 round down to 4, 3 to 2; floats need 4 lanes; longs stop at 2; bytes need 4.
        assertEquals(List.of(4, 2, 1, 2, 1, 16), List.of(MODEL.getElementSizeForCount(INT, 7), MODEL.getElementSizeForCount(INT, 3),
                        MODEL.getElementSizeForCount(StampFactory.forKind(JavaKind.Float), 3), MODEL.getElementSizeForCount(StampFactory.forInteger(64), 100),
                        MODEL.getElementSizeForCount(StampFactory.forInteger(8), 3), MODEL.getVectorLength(StampFactory.forInteger(8))));
    }

    @Test
    void eachFlagSwitchesOffTheCostItNames() {
        try {
            AArch64VectorLengthProvider.unaryVectorEnabled = false;
            AArch64VectorLengthProvider.reduceVectorEnabled = false;
            // Permutes and merges become scalar (a scalar reduction counts 0); lane counts stay.
            assertEquals(List.of(1, 0, 4), List.of(MODEL.getUnaryCost(INT, 4), MODEL.getReduceCost(INT, 4), MODEL.getElementSizeForCount(INT, 4)));
            AArch64VectorLengthProvider.unaryVectorEnabled = true;
            AArch64VectorLengthProvider.reduceVectorEnabled = true;
            AArch64VectorLengthProvider.selectVectorEnabled = false;
            // With only selects disabled, permute and reduce costs go back to the 4 lanes asked
            // for, while the lane count chosen for 4 ints drops to 1.
            assertEquals(List.of(4, 4, 1), List.of(MODEL.getUnaryCost(INT, 4), MODEL.getReduceCost(INT, 4), MODEL.getElementSizeForCount(INT, 4)));
        } finally {
            // Runs even when an assertion fails, since the static flags would otherwise stay false
            // for later tests.
            AArch64VectorLengthProvider.unaryVectorEnabled = true;
            AArch64VectorLengthProvider.reduceVectorEnabled = true;
            AArch64VectorLengthProvider.selectVectorEnabled = true;
        }
    }
}
