// Stand-in for the uk.co.deanwild.materialshowcaseview classes this app uses, written for this project.
package uk.co.deanwild.materialshowcaseview;

/** Settings shared by every item of a {@link MaterialShowcaseSequence}. */
public class ShowcaseConfig {
    private long delay;
    private int dismissTextColor;

    /** Milliseconds to wait before each item is shown. */
    public long getDelay() {
        return delay;
    }

    public void setDelay(long delay) {
        this.delay = delay;
    }

    /** Colour of the dismiss button's text; 0 (never set) keeps the theme's colour. */
    public int getDismissTextColor() {
        return dismissTextColor;
    }

    public void setDismissTextColor(int dismissTextColor) {
        this.dismissTextColor = dismissTextColor;
    }
}
