/*
 * Shows a score history as a line chart. onCreate takes a file name from the launching Intent's
 * "csvFileName" extra, and readLines loads that file from the app's private storage as text lines.
 * Each row after the first is split on commas into a seconds timestamp, a date string and a score.
 * Rows whose timestamp and score both parse become chart points with x in hours, and an axis
 * formatter turns those hours back into calendar labels.
 */
package org.zenvovel.iqtests;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.utils.ColorTemplate;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class CsvDisplay extends android.support.v7.app.AppCompatActivity {
    /**
     * Raw lines of the loaded file, first line included; filled once in onCreate.
     */
    private ArrayList<String>   lines;
    private LineChart chart;
    final String logTag = "CsvDisplay";
    /**
     * Timestamp of the first row whose timestamp parses; reset to 0 at the start of each onCreate.
     */
    private long firstTimestamp = 0;

    /**
     * Returns the lines of the named private file in order, without line terminators. A read error
     * is logged in debug builds and returns the lines read so far. A missing file gives an empty
     * list, so the chart has no points.
     */
    private ArrayList<String> readLines(Context context, String fileName) {

        ArrayList<String> ret = new ArrayList<String>();

        try {
            InputStream inputStream = context.openFileInput(fileName);

            if (inputStream != null) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String receiveString = "";

                while ((receiveString = bufferedReader.readLine()) != null) {
                    ret.add(receiveString);
                }

                inputStream.close();
            }
        } catch (FileNotFoundException e) {
            if(QBook.DEBUG){Log.e(logTag, "File not found: " + e.toString());}
        } catch (IOException e) {
            if(QBook.DEBUG){Log.e(logTag, "Can not read file: " + e.toString());}
        }

        return ret;

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_csv_display);
        Intent i = getIntent();
        this.setTitle("History");
        TextView tv = (TextView) findViewById(R.id.textView);

        String logFileName = i.getStringExtra("csvFileName");

        lines = readLines(getApplicationContext(), logFileName);

        chart = (LineChart) findViewById(R.id.chart);
        chart.getDescription().setEnabled(false);
        chart.setDragEnabled(true);
        chart.setScaleEnabled(true);
        chart.setDrawGridBackground(false);
        chart.setHighlightPerDragEnabled(true);

        ArrayList<Entry> valuesInt = new ArrayList<Entry>();
        ArrayList<String>   valuesDate = new ArrayList<>();
        boolean firstData = true;


        firstTimestamp = 0;

        // Starts at 1 so the first line is treated as a header and never plotted; an empty or
        // one-line file leaves valuesInt empty.
        for(int j = 1; j < lines.size(); j++)
        {
            String []parsedLine = lines.get(j).split(",");
            Boolean skipRow = false;
            float score = 0;
            long curTimestamp = 0;

            // Column 1 is collected for every row, including rows skipped below, so valuesDate can
            // hold more entries than valuesInt.
            valuesDate.add(parsedLine[1]);

            try {
                // A score that fails to parse only marks the row skipped; the timestamp is still
                // parsed below, so firstTimestamp can come from this row.
                score = Float.parseFloat(parsedLine[2]);
            }
            catch (NumberFormatException e)
            {
                if (QBook.DEBUG) {Log.d(logTag, e.getMessage());}
                skipRow = true;
            }

            try {
                curTimestamp = Long.parseLong(parsedLine[0]);
                // firstData lets only the first parseable timestamp set firstTimestamp, even when
                // that row's score failed to parse.
                if(firstData)
                {
                    firstTimestamp = curTimestamp;
                    firstData = false;
                }
            }
            catch (NumberFormatException e)
            {
                if(QBook.DEBUG){Log.d(logTag, e.getMessage());}
                skipRow = true;
            }

            if(!skipRow)
            {
                // Timestamps are in seconds; the x axis is in hours
                valuesInt.add(new Entry(curTimestamp/3600.0F, score));
            }



        }



        LineDataSet set1;


        // Single data set bound to the left y axis, drawn with solid circles at each point and no
        // value labels.
        set1 = new LineDataSet(valuesInt, "Score");
        set1.setAxisDependency(YAxis.AxisDependency.LEFT);
        set1.setColor(ColorTemplate.getHoloBlue());
        set1.setValueTextColor(ColorTemplate.getHoloBlue());
        set1.setLineWidth(1.5f);
        set1.setDrawCircles(true);
        set1.setDrawValues(false);
        set1.setFillAlpha(65);
        set1.setFillColor(ColorTemplate.getHoloBlue());
        set1.setHighLightColor(Color.rgb(244, 117, 117));
        set1.setDrawCircleHole(false);

        LineData dataSets = new LineData(set1);
        dataSets.setValueTextColor(Color.WHITE);
        dataSets.setValueTextSize(9f);

        chart.setData(dataSets);

        XAxis xAxis = chart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.TOP_INSIDE);
        xAxis.setTextSize(10f);
        xAxis.setTextColor(Color.WHITE);
        xAxis.setDrawAxisLine(false);
        xAxis.setDrawGridLines(true);
        xAxis.setTextColor(Color.rgb(255, 192, 56));
        xAxis.setCenterAxisLabels(true);
        // Granularity 1 keeps axis labels at least one unit, that is one hour, apart when zoomed
        // in.
        xAxis.setGranularity(1f);


        // Reverses the seconds-to-hours step: the label value is truncated to whole hours, then
        // converted to epoch milliseconds. For example 7200 s is plotted as 2.0, giving hour 2 and
        // 7,200,000 ms, formatted in the device's default time zone. A value of 2.9 also gets the
        // hour-2 label.
        IAxisValueFormatter axisFormatter = new IAxisValueFormatter() {
            private SimpleDateFormat mFormat = new SimpleDateFormat("dd MMM HH:mm");
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                long hour = (long)value;
                long millis = TimeUnit.HOURS.toMillis(hour);
                return mFormat.format(new Date(millis));
            }
        };

        xAxis.setValueFormatter(axisFormatter);

        chart.invalidate();



    }

}
