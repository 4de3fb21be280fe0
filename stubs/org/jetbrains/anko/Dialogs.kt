// Stand-in for the org.jetbrains.anko helpers this app calls, written for this project.
// Each helper hands straight on to Android's own AlertDialog, Toast and main-thread Handler.
package org.jetbrains.anko

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.os.Handler
import android.os.Looper
import android.widget.Toast

/** A builder for a dialog with [title] and [message]; [init] adds the buttons. Call show() on it. */
fun Context.alert(message: CharSequence, title: CharSequence, init: AlertDialog.Builder.() -> Unit): AlertDialog.Builder =
        AlertDialog.Builder(this).setTitle(title).setMessage(message).apply(init)

/** Adds a "Yes" button that calls [handler] with the dialog. */
fun AlertDialog.Builder.yesButton(handler: (DialogInterface) -> Unit) {
    // Fixed text, unlike Anko's localised android.R.string.yes.
    setPositiveButton("Yes") { dialog, _ -> handler(dialog) }
}

/** Adds a "No" button that calls [handler] with the dialog. */
fun AlertDialog.Builder.noButton(handler: (DialogInterface) -> Unit) {
    // Fixed text, unlike Anko's android.R.string.no.
    setNegativeButton("No") { dialog, _ -> handler(dialog) }
}

/** Shows a list dialog of [items]; [onClick] gets the dialog and the tapped index. */
fun Context.selector(title: CharSequence?, items: List<CharSequence>, onClick: (DialogInterface, Int) -> Unit) {
    AlertDialog.Builder(this)
            .setTitle(title)
            .setItems(items.toTypedArray()) { dialog, which -> onClick(dialog, which) }
            .show()
}

/** Shows [message] in a short toast. */
fun Context.toast(message: CharSequence) {
    Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
}

/** Runs [action] on the main thread: at once when already there, otherwise posted to the main Looper. */
fun Context.runOnUiThread(action: () -> Unit) {
    if (Looper.myLooper() == Looper.getMainLooper()) action()
    else Handler(Looper.getMainLooper()).post { action() }
}
