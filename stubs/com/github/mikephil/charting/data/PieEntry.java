// Stand-in for the com.github.mikephil.charting classes this app uses, written for this project.
package com.github.mikephil.charting.data;

/** One slice of a pie: its value and its label. */
public class PieEntry {
    private final float value;
    private final String label;

    public PieEntry(float value, String label) {
        this.value = value;
        this.label = label;
    }

    public float getValue() {
        return value;
    }

    public String getLabel() {
        return label;
    }
}
