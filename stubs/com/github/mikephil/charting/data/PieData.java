// Stand-in for the com.github.mikephil.charting classes this app uses, written for this project.
package com.github.mikephil.charting.data;

/** What a pie chart shows: a single data set. */
public class PieData {
    private final PieDataSet dataSet;

    public PieData(PieDataSet dataSet) {
        this.dataSet = dataSet;
    }

    public PieDataSet getDataSet() {
        return dataSet;
    }
}
