package org.zenvovel.iqtests;

import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The generated arithmetic question: expression, result, choices and difficulty score. */
public class ArithmeticQuestionRulesTest {
    @Test
    public void eachOperatorGivesItsExpressionAndResult() {
        String[] signs = {" + ", " - ", " * ", " / "};
        for (int op = 0; op < 4; op++) {
            for (int n = 0; n < 50; n++) {
                ArithmeticQuestion q = new ArithmeticQuestion(op, 4, 2.0);
                String[] ab = q.expression.split(java.util.regex.Pattern.quote(signs[op]));
                int a = Integer.parseInt(ab[0]), b = Integer.parseInt(ab[1]);
                assertTrue(q.expression, a >= 11 && b >= 11 && b <= 99); // magnitude 2: 2-digit operands
                int expected = op == 0 ? a + b : op == 1 ? a - b : op == 2 ? a * b : a / b;
                assertEquals(q.expression, expected, q.result);
                if (op == 1) assertTrue(q.expression, q.result >= 1);
                if (op == 3) assertEquals(q.expression, 0, a % b);
            }
        }
    }

    @Test
    public void choicesAreSortedDistinctAndHoldTheAnswerAtAnswerIndex() {
        for (int n = 0; n < 200; n++) {
            // magnitude 0 gives one-digit operands, so sums of 4..18: one- and two-digit answers
            ArithmeticQuestion q = new ArithmeticQuestion(n % 4, 6, n % 2 == 0 ? 0.0 : 2.0);
            int[] sorted = q.choices.clone();
            Arrays.sort(sorted);
            assertArrayEquals(q.expression, sorted, q.choices);
            assertEquals(6, q.choices.length);
            assertEquals(q.expression, q.result, q.choices[q.answerIndex]);
            assertEquals(q.expression, 6, Arrays.stream(q.choices).distinct().count());
        }
        for (int answer : new int[]{10, 57, 408, 9801}) {
            int[] c = ArithmeticQuestion.generateChoices(answer, 6);
            assertEquals(6, c.length);
            assertEquals(Arrays.toString(c), 6, Arrays.stream(c).distinct().count());
            assertTrue(Arrays.toString(c), Arrays.stream(c).anyMatch(v -> v == answer));
        }
    }

    @Test
    public void carriesAndScores() {
        // addition: 0 if either is 0; 1 if c or carry is 1 or the sum stays below 10; else 2
        assertEquals(0, ArithmeticQuestion.countCarries(0, 5, 0));
        assertEquals(1, ArithmeticQuestion.countCarries(3, 4, 0));
        assertEquals(1, ArithmeticQuestion.countCarries(9, 1, 0));
        assertEquals(2, ArithmeticQuestion.countCarries(5, 5, 0));
        // subtraction: 0 without a carry, 1 when c - carry stays non-negative, else 2
        assertEquals(0, ArithmeticQuestion.countCarries(3, 0, 1));
        assertEquals(1, ArithmeticQuestion.countCarries(5, 3, 1));
        assertEquals(2, ArithmeticQuestion.countCarries(3, 5, 1));
        // multiplication: 1 for a factor 1, 2 both <= 5, 3 one above 5, 4 both above 5
        assertEquals(0, ArithmeticQuestion.countCarries(0, 7, 2));
        assertEquals(1, ArithmeticQuestion.countCarries(1, 7, 2));
        assertEquals(2, ArithmeticQuestion.countCarries(5, 5, 2));
        assertEquals(3, ArithmeticQuestion.countCarries(7, 3, 2));
        assertEquals(3, ArithmeticQuestion.countCarries(3, 7, 2));
        assertEquals(4, ArithmeticQuestion.countCarries(7, 8, 2));
        // raw 0 counts as 1; the raw count is raised to 1.2 and truncated
        assertEquals(1, ArithmeticQuestion.computeScore(10, 0, 0));    // raw 0
        assertEquals(2, ArithmeticQuestion.computeScore(12, 34, 0));   // raw 2
        assertEquals(8, ArithmeticQuestion.computeScore(999, 999, 0)); // raw 6: 2 per column
        assertEquals(2, ArithmeticQuestion.computeScore(99, 11, 1));   // 1.25 * score(11 + 88) = 2, ^1.2
        assertEquals(5, ArithmeticQuestion.computeScore(7, 8, 2));     // raw 4
        assertEquals(10, ArithmeticQuestion.computeScore(56, 7, 3));   // 1.4 * score(7 * 8) = 7, ^1.2
    }
}
