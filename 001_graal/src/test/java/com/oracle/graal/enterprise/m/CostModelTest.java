/*
 * Drives CostModel through evaluate and commit under a graph-size budget and checks the estimates.
 * Cost ratios are measured against earlier candidates, size ratios against the budget, and only
 * committed values change the model's size and weight.
 */
package com.oracle.graal.enterprise.m;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

class CostModelTest {

    @Test
    void exhaustedBudgetBeforeAnyEvaluationGivesUnitCostRatio() {
        // graphSize 0: the budget counts as exhausted at once (0 >= 0)
        CostModel model = new CostModel(0);
        // With nothing evaluated yet, the cost ratio is 1.0 and the benefit ratio 0.0.
        CostEstimate estimate = model.evaluate(3, 0);
        assertEquals(1.0, estimate.getCostRatio());
        assertEquals(0.0, estimate.getBenefitRatio());
        // A size of 5 when no budget is left gives the shared INVALID instance.
        assertSame(CostEstimate.INVALID, model.evaluate(3, 5));
    }

    @Test
    void ratiosAreRelativeToEarlierCandidatesAndOnlyCommittedValuesCount() {
        CostModel model = new CostModel(100);
        // Size ratio 10 / 100 = 0.1 of the budget; the first candidate has nothing earlier to
        // compare with, so its cost ratio is 1.0.
        CostEstimate first = model.evaluate(2, 10);
        assertEquals(1.0, first.getCostRatio());
        assertEquals(0.1, first.getSizeRatio());
        // Weight 4 and size 20 double the first candidate's 2 and 10, and both ratios come out as
        // 2.0.
        CostEstimate second = model.evaluate(4, 20);
        assertEquals(2.0, second.getCostRatio());
        assertEquals(2.0, second.getBenefitRatio());
        // Evaluating leaves the model's size at 0 until commit takes the last candidate's values.
        assertEquals(0.0, model.getSize());
        model.commit();
        assertEquals(20.0, model.getSize());
        assertEquals(4.0, model.getWeight());
        // A zero first argument gives the shared ZERO estimate.
        assertSame(CostEstimate.ZERO, model.evaluate(0, 7));
    }

    @Test
    void exhaustedBudgetAfterEvaluationsDividesByTheLargestCost() {
        CostModel model = new CostModel(10);
        // Committing size 10 uses the whole budget of 10, so the next estimate divides 2 by the
        // largest cost seen, 4, giving 0.5.
        model.evaluate(4, 10);
        model.commit();
        CostEstimate estimate = model.evaluate(2, 0);
        assertEquals(0.5, estimate.getCostRatio());
        assertEquals(1.0, estimate.getSizeRatio());
    }
}
