// Stand-in for the chart library's LineChart: a View that draws its data set's points as a
// plain polyline scaled to the view, with a few x labels (from the x axis's formatter) under it.
// The styling setters do nothing.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.utils.ColorTemplate;

public class LineChart extends View {
    private static final int LABEL_COUNT = 4;

    private final Description description = new Description();
    private final XAxis xAxis = new XAxis();
    private LineData data;

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Description getDescription() {
        return description;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public void setData(LineData data) {
        this.data = data;
    }

    /**
     * In MPAndroidChart these four setters switch dragging, scaling, the grid background and
     * highlight-on-drag; this stub ignores them.
     */
    public void setDragEnabled(boolean enabled) {
    }

    public void setScaleEnabled(boolean enabled) {
    }

    public void setDrawGridBackground(boolean enabled) {
    }

    public void setHighlightPerDragEnabled(boolean enabled) {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data == null) {
            return;
        }
        float[] points = data.getPoints();
        int count = points.length / 2;
        if (count == 0) {
            return;
        }

        float density = getResources().getDisplayMetrics().density;
        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.DKGRAY);
        textPaint.setTextSize(10 * density);
        textPaint.setTextAlign(Paint.Align.CENTER);

        float margin = 8 * density;
        float left = getPaddingLeft() + margin;
        float top = getPaddingTop() + margin;
        float right = getWidth() - getPaddingRight() - margin;
        float bottom = getHeight() - getPaddingBottom() - margin - 2 * textPaint.getTextSize();
        if (right <= left || bottom <= top) {
            return;
        }

        float minX = points[0];
        float maxX = points[0];
        float minY = points[1];
        float maxY = points[1];
        for (int n = 1; n < count; n++) {
            minX = Math.min(minX, points[2 * n]);
            maxX = Math.max(maxX, points[2 * n]);
            minY = Math.min(minY, points[2 * n + 1]);
            maxY = Math.max(maxY, points[2 * n + 1]);
        }
        float spanX = maxX - minX;
        float spanY = maxY - minY;

        Path path = new Path();
        for (int n = 0; n < count; n++) {
            float px = spanX == 0 ? (left + right) / 2 : left + (points[2 * n] - minX) / spanX * (right - left);
            float py = spanY == 0 ? (top + bottom) / 2 : bottom - (points[2 * n + 1] - minY) / spanY * (bottom - top);
            if (n == 0) {
                path.moveTo(px, py);
            } else {
                path.lineTo(px, py);
            }
        }
        Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(1.5f * density);
        // The line is always holo blue and 1.5 dp wide here, whereas MPAndroidChart draws each
        // data set with its own colour and line width.
        linePaint.setColor(ColorTemplate.getHoloBlue());
        canvas.drawPath(path, linePaint);

        // x labels, evenly spaced over the x range, kept inside the view
        int labels = spanX == 0 ? 1 : Math.min(LABEL_COUNT, count);
        float labelY = bottom + margin + textPaint.getTextSize();
        for (int n = 0; n < labels; n++) {
            float value = labels == 1 ? minX : minX + spanX * n / (labels - 1);
            float px = labels == 1 ? (left + right) / 2 : left + (right - left) * n / (labels - 1);
            String text = xAxis.getLabel(value);
            float half = textPaint.measureText(text) / 2;
            px = Math.max(px, half);
            px = Math.min(px, getWidth() - half);
            canvas.drawText(text, px, labelY, textPaint);
        }
    }
}
