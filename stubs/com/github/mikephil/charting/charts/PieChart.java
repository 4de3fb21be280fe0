// Stand-in for the com.github.mikephil.charting classes this app uses, written for this project.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;

import java.util.List;
import java.util.Locale;

/**
 * A plain view that draws a pie: one slice per entry sized by its share of the total, in the data
 * set's colours, with a hole in the middle, centre text, a legend and a description.
 * Radii are percentages of the pie's radius.
 */
public class PieChart extends View {
    private PieData data;
    private final Description description = new Description();
    private final Legend legend = new Legend();
    private float holeRadius = 50f;
    private float transparentCircleRadius = 55f;
    private boolean drawEntryLabels = true;
    private boolean usePercentValues;
    private CharSequence centerText = "";

    private final Paint slicePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();

    public PieChart(Context context) {
        this(context, null);
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PieData getData() {
        return data;
    }

    public void setData(PieData data) {
        this.data = data;
        invalidate();
    }

    public Description getDescription() {
        return description;
    }

    public Legend getLegend() {
        return legend;
    }

    public float getHoleRadius() {
        return holeRadius;
    }

    public void setHoleRadius(float percent) {
        holeRadius = percent;
    }

    public float getTransparentCircleRadius() {
        return transparentCircleRadius;
    }

    public void setTransparentCircleRadius(float percent) {
        transparentCircleRadius = percent;
    }

    /** Whether each slice's entry label is drawn under its value. */
    public void setDrawEntryLabels(boolean enabled) {
        drawEntryLabels = enabled;
    }

    /** Whether slice values are drawn as percentages of the total rather than as given. */
    public void setUsePercentValues(boolean enabled) {
        usePercentValues = enabled;
    }

    public CharSequence getCenterText() {
        return centerText;
    }

    public void setCenterText(CharSequence text) {
        centerText = text == null ? "" : text;
    }

    /** Redraws the chart; the durations are not animated. */
    public void animateXY(int durationMillisX, int durationMillisY) {
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float dp = getResources().getDisplayMetrics().density;
        float left = getPaddingLeft();
        float top = getPaddingTop();
        float right = getWidth() - getPaddingRight();
        float bottom = getHeight() - getPaddingBottom();
        float cx = (left + right) / 2f;
        float cy = (top + bottom) / 2f;
        float radius = Math.min(right - left, bottom - top) / 2f - 4 * dp;
        if (radius <= 0) {
            return;
        }
        oval.set(cx - radius, cy - radius, cx + radius, cy + radius);
        textPaint.setTextAlign(Paint.Align.CENTER);

        // With no data this stub still draws the hole, the centre text and the description,
        // whereas MPAndroidChart shows its no-data text instead.
        PieDataSet set = data == null ? null : data.getDataSet();
        List<PieEntry> entries = set == null ? null : set.getEntries();
        float total = 0f;
        if (entries != null) {
            for (PieEntry entry : entries) {
                total += entry.getValue();
            }
        }

        // Slices, clockwise from the top.
        if (total > 0f) {
            float gap = (float) Math.toDegrees(set.getSliceSpace() * dp / radius);
            float angle = 270f;
            for (int i = 0; i < entries.size(); i++) {
                float sweep = entries.get(i).getValue() / total * 360f;
                if (sweep > 0f) {
                    slicePaint.setColor(colorAt(set, i));
                    canvas.drawArc(oval, angle + gap / 2f, Math.max(0f, sweep - gap), true, slicePaint);
                }
                angle += sweep;
            }
        }

        // Translucent ring round the hole, then the hole.
        slicePaint.setColor(Color.WHITE);
        if (transparentCircleRadius > holeRadius) {
            slicePaint.setAlpha(100);
            canvas.drawCircle(cx, cy, radius * transparentCircleRadius / 100f, slicePaint);
            slicePaint.setAlpha(255);
        }
        float hole = radius * holeRadius / 100f;
        if (hole > 0f) {
            canvas.drawCircle(cx, cy, hole, slicePaint);
        }

        // Each slice's value, and its label if asked, half way across the ring.
        if (total > 0f) {
            textPaint.setColor(Color.WHITE);
            textPaint.setTextSize(set.getValueTextSize() * dp);
            float mid = (radius + hole) / 2f;
            float angle = 270f;
            for (PieEntry entry : entries) {
                float sweep = entry.getValue() / total * 360f;
                if (sweep > 0f) {
                    double a = Math.toRadians(angle + sweep / 2f);
                    float x = cx + (float) (mid * Math.cos(a));
                    float y = cy + (float) (mid * Math.sin(a));
                    float value = usePercentValues ? entry.getValue() / total * 100f : entry.getValue();
                    String text = String.format(Locale.getDefault(), usePercentValues ? "%.1f %%" : "%.1f", value);
                    canvas.drawText(text, x, y, textPaint);
                    if (drawEntryLabels && entry.getLabel() != null) {
                        canvas.drawText(entry.getLabel(), x, y + textPaint.getTextSize(), textPaint);
                    }
                }
                angle += sweep;
            }
        }

        // Centre text.
        textPaint.setColor(Color.DKGRAY);
        textPaint.setTextSize(12 * dp);
        canvas.drawText(centerText.toString(), cx, cy - (textPaint.ascent() + textPaint.descent()) / 2f, textPaint);

        // Description, one line per row, in the bottom-right corner.
        textPaint.setTextSize(10 * dp);
        textPaint.setTextAlign(Paint.Align.RIGHT);
        // Newlines split the description into stacked rows here; MPAndroidChart draws its
        // description with a single drawText call.
        String[] lines = description.getText() == null ? new String[0] : description.getText().split("\n");
        float lineHeight = textPaint.getFontSpacing();
        for (int i = 0; i < lines.length; i++) {
            canvas.drawText(lines[i].trim(), right - 4 * dp,
                    bottom - 4 * dp - (lines.length - 1 - i) * lineHeight, textPaint);
        }

        if (entries != null && !entries.isEmpty()) {
            // The legend's alignment fields are never read, so the legend always goes top-left;
            // MPAndroidChart places its legend by those settings.
            drawLegend(canvas, set, entries, left, top, dp);
        }
    }

    /** A colour box and label per entry, stacked in the top-left corner. */
    private void drawLegend(Canvas canvas, PieDataSet set, List<PieEntry> entries, float left, float top, float dp) {
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setTextSize(10 * dp);
        float box = 8 * dp;
        float rowHeight = Math.max(box, textPaint.getFontSpacing()) + 2 * dp;
        // Only the top-left corner is asked for by this app.
        float x = left + 4 * dp;
        float y = top + 4 * dp;

        textPaint.setColor(Color.DKGRAY);
        for (int i = 0; i < entries.size(); i++) {
            float rowTop = y + i * rowHeight;
            slicePaint.setColor(colorAt(set, i));
            canvas.drawRect(x, rowTop, x + box, rowTop + box, slicePaint);
            String label = entries.get(i).getLabel() == null ? "" : entries.get(i).getLabel();
            canvas.drawText(label, x + box + 4 * dp,
                    rowTop + box / 2f - (textPaint.ascent() + textPaint.descent()) / 2f, textPaint);
        }
    }

    private static int colorAt(PieDataSet set, int index) {
        List<Integer> colors = set.getColors();
        return colors == null || colors.isEmpty() ? Color.GRAY : colors.get(index % colors.size());
    }
}
