// Stand-in for the ir.sohreco.androidfilechooser classes this app uses, written for this project.
package ir.sohreco.androidfilechooser;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * A dialog for picking a folder under external storage. It lists the current folder's
 * sub-folders (with ".." to go up, never above the storage root) and shows the current path;
 * the select button hands that path to the listener and closes the dialog.
 */
public class FileChooserDialog extends DialogFragment {
    private static final String ARG_BUTTON_TEXT = "selectDirectoryButtonText";
    private static final String STATE_DIRECTORY = "directory";
    private static final String UP = "..";

    /**
     * This stub offers only the directory chooser type, unlike the library, which also has a file
     * chooser type.
     */
    public enum ChooserType { DIRECTORY_CHOOSER }

    public interface ChooserListener {
        void onSelect(String path);
    }

    private ChooserListener listener;
    private File root;
    private File current;
    private TextView pathView;
    private ArrayAdapter<String> adapter;

    /** Used by the fragment manager when it recreates the dialog; build one with {@link Builder}. */
    public FileChooserDialog() {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = getActivity();
        root = Environment.getExternalStorageDirectory();
        current = root;
        if (savedInstanceState != null && savedInstanceState.getString(STATE_DIRECTORY) != null) {
            current = new File(savedInstanceState.getString(STATE_DIRECTORY));
        }

        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        pathView = new TextView(context);
        pathView.setPadding(pad, pad, pad, pad / 2);
        adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, new ArrayList<String>());
        ListView listView = new ListView(context);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String name = adapter.getItem(position);
                open(UP.equals(name) ? current.getParentFile() : new File(current, name));
            }
        });
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(pathView);
        layout.addView(listView);
        open(current);

        Bundle args = getArguments();
        String buttonText = args == null ? null : args.getString(ARG_BUTTON_TEXT);
        if (buttonText == null) {
            buttonText = context.getString(android.R.string.ok);
        }
        return new AlertDialog.Builder(context)
                .setView(layout)
                .setPositiveButton(buttonText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onSelect(current.getAbsolutePath());
                        }
                        dismiss();
                    }
                })
                .create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (current != null) {
            outState.putString(STATE_DIRECTORY, current.getAbsolutePath());
        }
    }

    /** Makes {@code directory} the current folder and lists its sub-folders. */
    private void open(File directory) {
        current = directory;
        pathView.setText(directory.getAbsolutePath());
        File[] folders = directory.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.isDirectory();
            }
        });
        List<String> names = new ArrayList<>();
        if (!directory.equals(root)) {
            names.add(UP);
        }
        if (folders != null) {
            Arrays.sort(folders, new Comparator<File>() {
                @Override
                public int compare(File a, File b) {
                    return a.getName().compareToIgnoreCase(b.getName());
                }
            });
            for (File folder : folders) {
                names.add(folder.getName());
            }
        }
        adapter.clear();
        adapter.addAll(names);
    }

    public static class Builder {
        private final ChooserListener listener;
        private String selectDirectoryButtonText;

        /**
         * The type argument is ignored here, so every dialog this stub builds lists folders only,
         * while the library picks between file and folder choosing from it.
         */
        public Builder(ChooserType type, ChooserListener listener) {
            this.listener = listener;
        }

        public Builder setSelectDirectoryButtonText(String text) {
            selectDirectoryButtonText = text;
            return this;
        }

        public FileChooserDialog build() throws ExternalStorageNotAvailableException {
            if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                throw new ExternalStorageNotAvailableException();
            }
            FileChooserDialog dialog = new FileChooserDialog();
            Bundle args = new Bundle();
            args.putString(ARG_BUTTON_TEXT, selectDirectoryButtonText);
            dialog.setArguments(args);
            dialog.listener = listener;
            return dialog;
        }
    }
}
