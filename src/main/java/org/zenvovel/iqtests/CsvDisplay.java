package org.zenvovel.iqtests;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Plots the CSV history file named by the "csvFileName" extra as a line chart of score against
 * time.
 */
public class CsvDisplay extends android.support.v7.app.AppCompatActivity {
    private ArrayList<String>   lines;
    private LineChart chart;
    final String logTag = "CsvDisplay";
    private long firstTimestamp = 0;

    /**
     * Returns every line of a private app file. A missing or unreadable file gives an empty list,
     * never null; lines read before an IOException are kept.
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
        chart.getDescription().d(false);
        chart.setDragEnabled(true);
        chart.setScaleEnabled(true);
        chart.setDrawGridBackground(false);
        chart.setHighlightPerDragEnabled(true);

        ArrayList<com.github.mikephil.charting.d.i> valuesInt = new ArrayList<com.github.mikephil.charting.d.i>();
        ArrayList<String>   valuesDate = new ArrayList<>();
        boolean firstData = true;


        firstTimestamp = 0;

        // Starting at 1 skips the header row. Each row is read as "timestamp,date,score", so it
        // needs at least three comma-separated fields.
        for(int j = 1; j < lines.size(); j++)
        {
            String []parsedLine = lines.get(j).split(",");
            Boolean addFlag = false;
            float score = 0;
            long curTimestamp = 0;

            valuesDate.add(parsedLine[1]);

            try {
                score = Float.parseFloat(parsedLine[2]);
            }
            catch (NumberFormatException e)
            {
                if (QBook.DEBUG) {Log.d(logTag, e.getMessage());}
                // A score that does not parse drops the row instead of plotting it as zero.
                addFlag = true;
            }

            try {
                curTimestamp = Long.parseLong(parsedLine[0]);
                // firstTimestamp comes from the first row whose timestamp parses, even if that
                // row's score fails and the row is dropped.
                if(firstData)
                {
                    firstTimestamp = curTimestamp;
                    firstData = false;
                }
            }
            catch (NumberFormatException e)
            {
                if(QBook.DEBUG){Log.d(logTag, e.getMessage());}
                addFlag = true;
            }

            // Example: 1,700,000,000 seconds gives x of about 472,222.2 hours.
            if(!addFlag)
            {
                // Timestamps are in seconds; the x axis is in hours
                valuesInt.add(new com.github.mikephil.charting.d.i(curTimestamp/3600.0F, score));
            }



        }



        com.github.mikephil.charting.d.k set1;


        set1 = new com.github.mikephil.charting.d.k(valuesInt, "Score");
        set1.a(com.github.mikephil.charting.c.i.a.LEFT);
        set1.c(com.github.mikephil.charting.j.a.a());
        set1.d(com.github.mikephil.charting.j.a.a());
        set1.c(1.5f);
        set1.b(true);
        set1.a(false);
        set1.i(65);
        set1.h(com.github.mikephil.charting.j.a.a());
        set1.a(Color.rgb(244, 117, 117));
        set1.c(false);

        com.github.mikephil.charting.d.j dataSets = new com.github.mikephil.charting.d.j(set1);
        dataSets.b(-1);
        dataSets.a(9f);

        chart.setData(dataSets);

        com.github.mikephil.charting.c.h xAxis = chart.getXAxis();
        xAxis.a(com.github.mikephil.charting.c.h.a.TOP_INSIDE);
        xAxis.d(10f);
        xAxis.b(Color.WHITE);
        xAxis.b(false);
        xAxis.a(true);
        xAxis.b(Color.rgb(255, 192, 56));
        xAxis.c(true);
        xAxis.a(1f);


        // Reverses the hours mapping. The value is truncated to a whole hour, so 472,222.6 becomes
        // hour 472,222, which is 1,699,999,200,000 ms. The result is shown in the device's default
        // time zone and locale.
        com.github.mikephil.charting.e.d axisFormatter = new com.github.mikephil.charting.e.d() {
            private SimpleDateFormat mFormat = new SimpleDateFormat("dd MMM HH:mm");
            @Override
            public String a(float value, com.github.mikephil.charting.c.a axis) {
                long hour = (long)value;
                long millis = TimeUnit.HOURS.toMillis(hour);
                return mFormat.format(new Date(millis));
            }
        };

        xAxis.a(axisFormatter);

        chart.invalidate();



    }

}
