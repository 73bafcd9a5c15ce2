package org.zenvovel.iqtests;

import org.junit.Test;
import org.zenvovel.iqtests.weighted.WeightedSampler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** WeightedSampler draws keys in proportion to their weights. */
public class WeightedSamplerRulesTest {
    @Test
    public void zeroWeightKeyIsNeverDrawn() {
        WeightedSampler ws = new WeightedSampler();
        ws.setWeight(1, 0.0);
        ws.setWeight(2, 1.0);
        ws.setWeight(3, 0.0);
        ws.setWeight(4, 1.0);
        int twos = 0;
        for (int i = 0; i < 2000; i++) {
            int k = ws.sample();
            assertTrue("drew " + k, k == 2 || k == 4);
            if (k == 2) twos++;
        }
        assertTrue("both weighted keys drawn: " + twos, twos > 800 && twos < 1200);
    }

    @Test
    public void replacedWeightLeavesTheTotalRight() {
        WeightedSampler ws = new WeightedSampler();
        ws.setWeight(5, 9.0);
        ws.setWeight(5, 0.0);   // replaces 9: the total must drop back to 0
        ws.setWeight(6, 1.0);
        // With the total at 1 every draw lands on 6; a total still holding the old 9 would
        // overshoot the running sum and return 0 most of the time.
        for (int i = 0; i < 500; i++) assertEquals(6, ws.sample());
    }
}
