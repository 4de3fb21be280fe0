// Stand-in for the uk.co.deanwild.materialshowcaseview classes this app uses, written for this project.
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows a list of hints one after another, each as a dialog placed below its target view with the
 * hint text and a dismiss button. A sequence id is shown only once: ids that have started are
 * remembered in SharedPreferences across runs.
 */
public class MaterialShowcaseSequence {
    private static final String PREFS = "showcase_sequences";

    private final Activity activity;
    private final String sequenceId;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Item> items = new ArrayList<>();
    private ShowcaseConfig config = new ShowcaseConfig();

    public MaterialShowcaseSequence(Activity activity, String sequenceId) {
        this.activity = activity;
        this.sequenceId = sequenceId;
    }

    public void setConfig(ShowcaseConfig config) {
        this.config = config;
    }

    public void addSequenceItem(View target, String content, String dismissText) {
        items.add(new Item(target, content, dismissText));
    }

    /** Starts showing the items, unless this sequence id has been started before. */
    public void start() {
        SharedPreferences prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (items.isEmpty() || prefs.getBoolean(sequenceId, false)) {
            return;
        }
        prefs.edit().putBoolean(sequenceId, true).apply();
        showAfterDelay(0);
    }

    private void showAfterDelay(final int index) {
        if (index >= items.size()) {
            return;
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                show(index);
            }
        }, config.getDelay());
    }

    private void show(final int index) {
        if (activity.isFinishing()) {
            return;
        }
        Item item = items.get(index);
        // Each hint here is a plain AlertDialog placed below the target view, unlike the library,
        // which draws a full-screen overlay with the target highlighted through a cut-out.
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setMessage(item.content)
                .setPositiveButton(item.dismissText, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface d) {
                        showAfterDelay(index + 1);
                    }
                })
                .create();
        Window window = dialog.getWindow();
        if (item.target != null && window != null) {
            int[] location = new int[2];
            item.target.getLocationOnScreen(location);
            WindowManager.LayoutParams params = window.getAttributes();
            params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            params.y = location[1] + item.target.getHeight();
            window.setAttributes(params);
        }
        dialog.show();
        if (config.getDismissTextColor() != 0) {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(config.getDismissTextColor());
        }
    }

    private static final class Item {
        final View target;
        final String content;
        final String dismissText;

        Item(View target, String content, String dismissText) {
            this.target = target;
            this.content = content;
            this.dismissText = dismissText;
        }
    }
}
