// Stand-in for the com.github.mikephil.charting classes this app uses, written for this project.
package com.github.mikephil.charting.components;

/** Text drawn in the chart's bottom-right corner. */
public class Description {
    /**
     * Empty here; MPAndroidChart starts with "Description Label".
     */
    private String text = "";

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
