package org.zenvovel.iqtests;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Html;
import android.text.TextPaint;

import static java.lang.Math.pow;

/**
 * A generated test question together with the bitmaps for its text and choices.
 */
public class IqQuestion {
    public int answerIndex     = 3;
    public int columnCount    = 2;
    public int optionCount   = 4;
    public int   cellWidth;
    public int	 cellHeight;
    public int   maxTextWidth;
    public int   canvasHeight;
    public int scoreRight = 2;
    public int scoreWrong = -1;
    public int chosenIndex = -1;
    public String answerText = "";
    public int imageWidth = 1200, imageHeight = 800;
    private final String typeName = "AQuestion";
    public static String htmlFileName = "spt3_cube.html";
    private int timeLimit     = 60;
    public  int[] choices;
    public int kind = 0;
    public double difficulty = 0;
    public int variant = 0;
    private CubeQuestion cubeQuestion;
    private ArithmeticQuestion artQuestion;

    IqQuestion(int kind, int variant, double difficulty)
    {
        this.kind = kind;
        this.variant = variant;
        this.difficulty = difficulty;
        switch (kind) {
            case 0: { // pick one of several random numbers of the given magnitude
                choices = new int[optionCount];
                answerIndex = TestUtil.randomInRange(0, optionCount - 1);
                // The choices are the first optionCount values of a shuffled range bounded by
                // 10^difficulty and 10^(difficulty+1), so difficulty 1 gives two-digit numbers.
                int[] optionValues = TestUtil.range((int)pow(10,difficulty),(int)pow(10,difficulty + 1));
                TestUtil.shuffle(optionValues);
                System.arraycopy(optionValues, 0, choices, 0, optionCount);
                answerText = "" + choices[answerIndex] + " ";
                // For difficulty 1, scoreWrong is -1 and scoreRight is -1*4*-1/2 = 2.
                scoreWrong = (int)(-1 * difficulty);
                scoreRight = -1 * optionCount * scoreWrong/2;
                timeLimit = 61;
                break;
            }
            case 1: { // cube question
                timeLimit     = 120;
                cubeQuestion = new CubeQuestion();
                answerIndex = cubeQuestion.answerIndex;
                columnCount = cubeQuestion.columnCount;
                optionCount = cubeQuestion.count;
                scoreRight = cubeQuestion.scoreRight;
                scoreWrong = cubeQuestion.scoreWrong;
                // htmlFileName is static, so building a cube question changes it for every
                // instance.
                htmlFileName = CubeQuestion.htmlFile;
                break;
            }
            case 2: { // arithmetic expression
                // Time limit by userIdLastDigit % 4: 0 or 1 gives 120, 2 gives 180, 3 gives 240. A
                // negative remainder also gives 120.
                if (QBook.userIdLastDigit % 4 <= 1) this.timeLimit = 120;
                else if (QBook.userIdLastDigit % 4 == 2) this.timeLimit = 180;
                else this.timeLimit = 240;

                optionCount = 6;
                artQuestion = new ArithmeticQuestion(variant, optionCount, difficulty);
                answerIndex = artQuestion.answerIndex;
                answerText = artQuestion.expression;
                choices = artQuestion.choices;
                // A wrong answer loses the sum's difficulty score; a right one gains a multiple of it.
                scoreWrong = artQuestion.getScoreWrong();
                scoreRight = artQuestion.getScoreRight();
                columnCount = 2;
                break;
            }
            default: {
                timeLimit = 123;
                break;
            }
        }
        // Sizes come from the 1200x800 image: canvasHeight 800 and maxTextWidth 360; with 4
        // options in 2 columns, cellWidth 400 and cellHeight 720/2 = 360; with 6 options,
        // cellHeight 240.
        this.canvasHeight = this.imageHeight;
        maxTextWidth = (int)(imageWidth * .3);
        cellWidth  = (int)((float)canvasHeight / columnCount);
        cellHeight = (int)((float)imageWidth * .6 / (optionCount / columnCount));
    }

    public int getTimeLimit()
    {
        return timeLimit;
    }

    public int measureTextSize(String expr, int availableWidth, int availableHeight, int w, int h)
    {
        Rect bounds = new Rect();
        TextPaint textPaint = new TextPaint();
        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(10);
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setAntiAlias(true);
        textPaint.getTextBounds(expr,0,expr.length(),bounds);
        // The text is measured at size 10 and the size is scaled linearly. The height budget is
        // twice the text height plus 2h, and the width budget is the text width plus 2w. For
        // example, 100x10 text in 800x360 with w 60 and h 20 gives min(3.63, 6) * 10 = 36.
        float minScale = Math.min((float)availableHeight/((float)bounds.height()*2+h*2),(float)availableWidth/((float)bounds.width()+w*2));
        return (int)(minScale * (float)10);
    }


    public Bitmap renderText(String text, int fontSize)
    {
        Bitmap bmp = null;
        Rect bounds = new Rect();
        TextPaint textPaint = new TextPaint();
        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(fontSize);
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setAntiAlias(true);
        // Text of one character or less yields a null bitmap. Otherwise the bitmap is twice the
        // text height, with the baseline at one text height and the text drawn 20 px from the
        // left; it is cellWidth wide, or wider where the text and 20 px each side need it.
        if (text != null && text.length() > 1) {
            String expr = Html.fromHtml(text).toString();
            textPaint.getTextBounds(expr,0,expr.length(),bounds);
            bmp = Bitmap.createBitmap(Math.max(cellWidth, bounds.width() + 40), bounds.height()*2, Bitmap.Config.ARGB_8888);
            Canvas bmpCanvas = new Canvas(bmp);
            bmpCanvas.drawText(expr, 20, bounds.height(), textPaint);
        }
        return bmp;
    }

    public Bitmap renderQuestion()
    {
        Bitmap retVal = null;
        switch(kind) {
            case 0:
            case 2:
                int expressionFontSize = measureTextSize(answerText, canvasHeight, maxTextWidth, 60, 20);
                retVal = renderText(answerText, expressionFontSize);
                break;
            case 1:
                retVal = cubeQuestion.renderCurrent();
                break;
        }
        return retVal;
    }

    public Bitmap[] renderChoices()
    {
        Bitmap[] retVal;
        switch(kind) {
            case 1:
                retVal = cubeQuestion.renderAll();
                break;
            default:
                retVal = new Bitmap[optionCount];
                // One size, measured from the first choice, is used for all choices so they match.
                int optionFontSize = measureTextSize("" + choices[0], cellWidth, cellHeight, 20, 20);
                for (int j = 0; j < optionCount; j++) {
                    // %4d pads the number with leading spaces to four characters.
                    retVal[j] = renderText(String.format("%4d", choices[j]), optionFontSize);
                }
                break;
        }
        return retVal;
    }
}
