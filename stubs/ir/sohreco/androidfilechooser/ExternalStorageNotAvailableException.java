// Stand-in for the ir.sohreco.androidfilechooser classes this app uses, written for this project.
package ir.sohreco.androidfilechooser;

/** Thrown when a chooser is built while external storage is not mounted. */
public class ExternalStorageNotAvailableException extends Exception {
    public ExternalStorageNotAvailableException() {
        super("External storage is not available");
    }
}
