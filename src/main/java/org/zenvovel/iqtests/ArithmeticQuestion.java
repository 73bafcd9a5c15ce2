/*
 * Builds one multiple-choice arithmetic question. The constructor draws two operands whose length
 * follows the magnitude, forms an addition, subtraction, multiplication or exact division, and
 * stores the answer, the display expression, the sorted choices and the answer's position among
 * them. Distractors come from generateChoices, which swaps digits of the answer for nearby digits
 * drawn by weighted sampling. The scores come from computeScore, which rates the effort of working
 * the sum by hand by counting carries. The digit helpers keep numbers as little-endian digit
 * arrays, with index 0 holding the units.
 */
package org.zenvovel.iqtests;

import java.util.Arrays;

import org.zenvovel.iqtests.weighted.WeightedSampler;

import static java.lang.Math.floor;
import static java.lang.Math.pow;

public class ArithmeticQuestion
{
    public int choiceCount = 4;
    public int operandA = 1;
    public int operandB = 1;
    public int result = 1;
    public int sign = -1;
    public int answerIndex = 3;
    private final String typeName = "ArtQuestion";
    private int scoreRight = 2;
    private int scoreWrong = -1;
    public int[] choices;
    /**
     * Holds the constructor argument plus 2, and half of it, floored, sets the operand digit
     * count; an argument of 1 gives 3 and one-digit operands, while 2 gives 4 and two-digit
     * operands.
     */
    public double magnitude = 1.0;
    public String expression = "";
    /**
     * 0 adds, 1 subtracts, 2 multiplies and 3 divides; the constructor replaces a value of 4 or
     * more with a random operator from 0 to 3.
     */
    public int operator = 0;
    public double half = 1.0;
    public double halfDigitCount = 1.0;
    public ArithmeticQuestion(int operator, int choiceCount, double magnitude) {
        this.operator    = operator;
        this.choiceCount = choiceCount;
        this.magnitude   = magnitude + 2;
        half = floor(this.magnitude / 2);
        halfDigitCount = half;
        operandA = randomWithDigits(half);
        operandB = randomWithDigits(halfDigitCount);
        if ( this.operator >= 4 ) this.operator    = TestUtil.randomInRange(0, 3);
        switch (this.operator) {
            case 0:
                result = operandA + operandB;
                expression = operandA + " + " + operandB;
                break;
            case 1:
                // Subtraction redraws both operands so that operandB stays below operandA and the
                // result is positive; operandA starts 3 above the smallest number of its length so
                // that operandB still has a range to draw from.
                operandA = TestUtil.randomInRange((int) pow(10, halfDigitCount - 1) + 3, (int) pow(10, halfDigitCount) - 1);
                operandB = TestUtil.randomInRange((int) pow(10, halfDigitCount - 1) + 1, operandA - 1);
                result = operandA - operandB;
                expression = operandA + " - " + operandB;
                break;
            case 2:
                result = operandA*operandB;
                expression = operandA + " * " + operandB;
                break;
            case 3:
                // Division is built backwards: the product becomes the dividend and the original
                // operandA becomes the quotient, so it always divides exactly; 6 and 4 give "24 /
                // 4" with result 6.
                int temp = operandA;
                operandA *= operandB; // Might overflow
                result = temp;
                expression = operandA + " / " + operandB;
                break;
        }
        // computeScore returns at least 1, so scoreWrong is at most -1. With a raw score of 5 and 6
        // choices, scoreWrong is -5 and scoreRight is 15.
        scoreWrong = -computeScore(operandA, operandB, this.operator);
        scoreRight = -this.choiceCount * scoreWrong / 2;
        choices = generateChoices(result, choiceCount);
        // In the one-digit case generateChoices returns only distractors, so writing slot 0 puts
        // the answer among them; in the multi-digit case slot 0 already holds it. Sorting then
        // moves it, and the loop finds its new place.
        answerIndex = 0;
        choices[answerIndex] = result;
        Arrays.sort(choices);
        for (int i =0; i < choices.length; i++) {
            if (choices[i] == result) {
                answerIndex = i;
                break;
            }
        }
    }

    public static int tensOf(int c)
    {
        // Integer division truncates toward zero, so a negative value takes one more off; 17 gives
        // 1 and -5 gives -1.
        return (c < 0) ? c / 10 - 1 : c / 10;
    }

    // Rough difficulty of working out the operation by hand
    public static int computeScore(int o1, int o2, int operation)
    {
        int retVal = 0;
        // Both operands are padded to the longer length so that digit i of each lines up; 7 and 15
        // become [7,0] and [5,1].
        int  digitCount = Math.max(digitCount(o1), digitCount(o2));
        int[] dig1 = toDigits(o1, digitCount);
        int[] dig2 = toDigits(o2, digitCount);
        switch (operation) {
            case 0: // carry
                // For 27 + 15 the units 7 and 5 score 2; the tens carry of 1 from 12 then scores 1
                // either way, so retVal is 3 and the result is (int)3^1.2 = 3.
                retVal += countCarries(dig1[0], dig2[0], operation);
                for (int i = 1; i < digitCount; i++ ) { // digitwise addition
                    // The carry from the digit pair below is added to each operand in turn, and
                    // the harder of the two cases counts; only that pair's own sum feeds the
                    // carry.
                    int carry1 = countCarries(dig1[i] + tensOf(dig1[i-1] + dig2[i-1]), dig2[i], operation);
                    int carry2 = countCarries(dig1[i], dig2[i] + tensOf(dig1[i-1] + dig2[i-1]), operation);
                    retVal += Math.max(carry1, carry2);
                }
                break;
            case 1:
                // Subtraction is rated as the addition that checks it, operandB plus the
                // difference, scaled by 1.25.
                retVal = (int)(1.25 * computeScore(o2, o1 - o2, 0));
                break;
            case 2:
                retVal = 0;
                for (int i = 0; i < digitCount; i++) {
                    for (int  j = 0; j < digitCount; j++) {
                        retVal += countCarries(dig1[i], dig2[j], operation);
                        // For later digits of o1, the tens of the product one place lower are
                        // added to the current product, as when carrying in long multiplication.
                        if (i > 0) retVal += countCarries(dig1[i] * dig2[j], tensOf(dig1[i - 1] * dig2[j]), 0);
                    }
                }
                // Each partial product, o1 times one digit of o2, is scored for its carries
                // against the running total of the earlier ones.
                int lastFigure = 0;
                for (int i = 0; i < digitCount; i++) {
                    int figure1 = o1 * dig2[i];
                    retVal += countCarries(figure1, lastFigure, 0);
                    lastFigure += figure1;
                }
                break;
            case 3:
                // Division is rated as multiplying the divisor by the quotient, scaled by 1.4.
                retVal = (int)(1.4 * computeScore(o2, o1 / o2, 2));
                break;
        }
        // A zero count is raised to 1, so the result is at least 1; 3 gives (int)3.74 = 3 and 10
        // gives 15.
        return (int)Math.pow((retVal == 0) ? 1 : retVal, 1.2);
    }

    public static int countCarries(int c, int carry, int operation)
    {
        int retVal = 0;
        switch (operation) {
            case 0:
                // Addition scores 0 if either value is zero, 1 if c or carry is 1 or their sum
                // stays below 10, and 2 otherwise; 7 and 5 give 2.
                if (c != 0 & carry != 0) retVal = (c == 1 | c < 10 - carry | carry == 1) ? 1 : 2;
                break;
            case 1:
                // Subtraction scores 1 when c covers carry without borrowing and 2 when it does
                // not.
                if (carry != 0)  retVal = (c - carry >= 0) ? 1 : 2;
                break;
            case 2:
                if (!(0 == c | 0 == carry)) {
                    // A digit pair scores 1 when either factor is 1, 2 when both are at most 5, 3
                    // when one is at least 5 and the other at most 5, and 4 when both exceed 5; 7
                    // and 8 give 4.
                    if (c == 1 | carry == 1) retVal = 1;
                    else if (c <=5 & carry <= 5) retVal = 2;
                    else if (c >= 5 & carry <= 5 | c <= 5 & carry >= 5) retVal = 3;
                    else retVal = 4;
                }
                break;
        }
        return retVal;
    }
    public static int[] generateChoices(int correctInt, int count) {
        int[] retVal;
        int digitCount = digitCount(correctInt);
        // bits is the number of non-empty digit masks, and middle holds whole rounds of masks plus
        // the answer; 2 digits and 6 choices give bits 3 and a length of 3*ceil(5/3)+1 = 7.
        int bits = (int)Math.pow(2, digitCount) - 1;
        int[] middle = new int[(int)(bits * Math.ceil((double)(count - 1) / bits)) + 1];
        int p = 0;
        middle[p++] = correctInt;
        if (digitCount == 1) {
            retVal = generateDistinctNumbers(correctInt, count);
        } else {
            // Each round draws one fake digit per place, then each mask from 1 to bits replaces
            // the places whose bits are set. Duplicates and the answer itself are skipped, and
            // rounds repeat until middle is full.
            while (p < middle.length) {
                int[] randomDigits = generateDigitSets(correctInt);
                for (int i = 1; i < bits + 1; i++) {
                    int m = i;
                    int[] fakeNumberDigits = toDigits(correctInt, digitCount);
                    for (int j = 0; j < digitCount; j++) {
                        if (m % 2 == 1) fakeNumberDigits[j] = randomDigits[j];
                        m >>= 1;
                    }
                    int newFakeNumber = toNumber(fakeNumberDigits);
                    Boolean isNew = newFakeNumber == correctInt ? false : true;
                    for (int j = 0; j < p; j++) {
                        if (newFakeNumber == middle[j]) {
                            isNew = false;
                            break;
                        }
                    }
                    if (p < middle.length & isNew) middle[p++] = newFakeNumber;
                    if (p >= middle.length) break;
                }
            }
            int[] options = TestUtil.randomSample(count, middle.length);
            // Index 0 is forced so that the selection includes middle[0], the answer.
            options[0] = 0;
            retVal = TestUtil.selectIndices(middle, options);
        }
        return retVal;
    }
    public int getScoreWrong()
    {
        return scoreWrong;
    }
    public int randomWithDigits(double nd)
    {
        return TestUtil.randomInRange((int) pow(10, nd - 1) + 1, (int) pow(10, nd) - 1);
    }
    public int getScoreRight()
    {
        return scoreRight;
    }

    public static int[] generateDigitSets(int number)
    {
        int digitCount = digitCount(number);
        int[] correctDigits = toDigits(number, digitCount);
        int[] fakeDigits = toDigits(number, digitCount);
        for (int i =0; i < digitCount; i++) {
            WeightedSampler ws = new WeightedSampler();
            // The top digit never becomes 0, so fakes keep the same length.
            int j = (i == digitCount - 1) ? 1 : 0;
            for (; j < 10; j++) {
                if (j != correctDigits[i]) {
                    // The weights (10 - |difference|)^2 favour nearby digits: a digit one away
                    // weighs 81 and one nine away weighs 1.
                    ws.setWeight(j, pow(Math.abs( 10 - Math.abs(correctDigits[i] - j)),2));
                }
            }
            fakeDigits[i] = ws.sample();
        }
        return fakeDigits;
    }

    public static int toNumber(int[] figures)
    {
        int newNumber = 0;
        for (int i = figures.length - 1; i >=0; i--) {
            newNumber *= 10;
            newNumber += figures[i];
        }
        return (newNumber < 0) ? -newNumber : newNumber;
    }

    public static int[] generateDistinctNumbers(int number, int count)
    {
        int[] used = new int[count];
        int p = 0;


        int digitCount = digitCount(number);
        WeightedSampler distribution = new WeightedSampler();
        distribution.setWeight(1, 2.0);
        distribution.setWeight(2, 1.0);
        while(p < count) {
            int[] digits= toDigits(number, digitCount);
            int distance = 1;
            // Multi-digit numbers change one place with weight 2 or two places with weight 1, and
            // the same place can be picked twice.
            if (digitCount != 1) distance = distribution.sample();
            for (int j = 0; j < distance; j++) {
                int k = TestUtil.randomInRange(0, digitCount - 1);
                WeightedSampler ws = new WeightedSampler();

                int m = (k == digitCount - 1) ? 1 : 0;
                for (; m < 10; m++) {
                    if (m != digits[k]) {
                        ws.setWeight(m, pow(Math.abs(10 - Math.abs(digits[k] - m)), 2));
                    }
                }
                digits[k] = ws.sample();
            }
            int newNumber = toNumber(digits);
            // The loop ends once count distinct numbers, none equal to number, are collected; a
            // one-digit number has 8 possible neighbours because 0 is excluded.
            if (newNumber != number) {
                boolean dontExists = true;
                for (int i = 0; i < p; i++) if (newNumber == used[i]) {dontExists = false; break;}
                if (dontExists) {
                    used[p++] = newNumber;
                }
            }
        }
        return used;
    }

    public static int digitCount(int correctInt)
    {
        return Integer.toString(correctInt).length();
    }
    public static int[] toDigits(int correctInt, int digitCount)
    {
        int[] retVal = new int[digitCount];
        int i = 0;
        // Fills from the units up and leaves unused high places at 0; zero or a negative number
        // gives all zeros.
        while (correctInt > 0) {
            retVal[i++] = correctInt % 10;
            correctInt /= 10;
        }
        return retVal;
    }
}
