// Stand-in for the com.github.mikephil.charting classes this app uses, written for this project.
package com.github.mikephil.charting.components;

/** Where the chart draws its key of slice colours and labels. */
public class Legend {
    /**
     * Only LEFT and TOP exist here; MPAndroidChart also has CENTER, RIGHT and BOTTOM.
     */
    public enum LegendHorizontalAlignment { LEFT }

    public enum LegendVerticalAlignment { TOP }

    private LegendHorizontalAlignment horizontalAlignment = LegendHorizontalAlignment.LEFT;
    private LegendVerticalAlignment verticalAlignment = LegendVerticalAlignment.TOP;

    public LegendHorizontalAlignment getHorizontalAlignment() {
        return horizontalAlignment;
    }

    public void setHorizontalAlignment(LegendHorizontalAlignment horizontalAlignment) {
        this.horizontalAlignment = horizontalAlignment;
    }

    public LegendVerticalAlignment getVerticalAlignment() {
        return verticalAlignment;
    }

    public void setVerticalAlignment(LegendVerticalAlignment verticalAlignment) {
        this.verticalAlignment = verticalAlignment;
    }
}
