/*
 * Shared helpers for the app: logging and toasts, view visibility and enabling, layout-size
 * changes animated with support transitions, keyboard control, storage permission and folder
 * lookup, size formatting, time checks, and intents for sharing and opening files. The transition
 * helpers all follow one order. First they attach a listener that runs the optional end callback.
 * Then they call beginDelayedTransition on the parent so the framework records the current layout,
 * and only after that change the layout. None of these helpers keeps state of its own; each works
 * only on the view, context or values passed in.
 */
package com.telnonix.downloadmanager.util

import android.Manifest
import android.animation.ObjectAnimator
import android.app.Activity
import android.app.ActivityManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.support.transition.Transition
import android.support.transition.TransitionManager
import android.support.v4.app.ActivityCompat
import android.support.v4.content.FileProvider
import android.support.v4.content.res.ResourcesCompat
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.DecelerateInterpolator
import android.view.inputmethod.InputMethodManager
import android.webkit.MimeTypeMap
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.Toast

import java.io.File
import java.util.Calendar

import org.jetbrains.anko.toast

/**
 * Every line goes under one fixed tag, with prefix and text joined by a space, so the default
 * prefix gives lines such as ": message".
 */
internal fun L(txt: String, prefix: String = ":") {
    Log.i("DownloadManager", "$prefix $txt")
}

internal fun T(context: Context, txt: String) {
    Toast.makeText(context, txt, Toast.LENGTH_LONG).show()
}

/**
 * uri is a plain file-system path, not a Uri string, since it is wrapped in a File before
 * conversion.
 */
internal fun Context.shareFile(mimeType: String, uri: String) {
    val share_intent = Intent()
    share_intent.action = Intent.ACTION_SEND
    // Receiving apps read EXTRA_STREAM as a Uri, so the file's path goes in as a file Uri.
    share_intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(File(uri)))
    share_intent.type = mimeType
    // createChooser shows the app picker each time; if no activity can take the intent, a toast is
    // shown instead of letting the exception escape.
    try {
        startActivity(Intent.createChooser(share_intent, "Send via"))
    } catch (exception: ActivityNotFoundException) {
        toast("no app available to send this file")
    }
}

internal fun View.Visible() {
    visibility = View.VISIBLE
}

internal fun Invisible(view: View) {
    view.visibility = View.INVISIBLE
}

internal fun View.Gone() {
    visibility = View.GONE
}

internal fun View.Enable() {
    isEnabled = true
}

internal fun View.Disable() {
    isEnabled = false
}

/**
 * @param actionBeforeStart : Any action you want to perform before start of animation
 * @param actionOnAnimationEnd : Any action you want to perform when animation end
 */
internal fun View.doByTransition(animation: Transition, actionBeforeStart: () -> Unit, actionOnAnimationEnd: (() -> Unit)?) {
    // The listener is added before the transition begins so the end callback belongs to the
    // transition that actually runs.
    animation.addListener(object : Transition.TransitionListener {
        override fun onTransitionEnd(transition: Transition) {
            actionOnAnimationEnd?.invoke()
        }

        override fun onTransitionResume(transition: Transition) {
        }

        override fun onTransitionPause(transition: Transition) {
        }

        override fun onTransitionCancel(transition: Transition) {
        }

        override fun onTransitionStart(transition: Transition) {
        }
    })
    // Casting parent to ViewGroup throws when the view has no parent, so the view must be
    // attached. This call must also come before actionBeforeStart so that action's layout changes
    // are recorded as the end state.
    TransitionManager.beginDelayedTransition(parent as ViewGroup, animation)
    // Layout changes made here are animated by the transition on the next layout pass.
    actionBeforeStart()
}

/**
 * Animate change of width of a view
 * @param width : required width
 * @param actionOnAnimationEnd : Any action you want to perform when animation end
 */
internal fun View.animateViewWidth(animation: Transition, width: Int, actionOnAnimationEnd: (() -> Unit)?) {
    animation.addListener(object : Transition.TransitionListener {
        override fun onTransitionEnd(transition: Transition) {
            actionOnAnimationEnd?.invoke()
        }

        override fun onTransitionResume(transition: Transition) {
        }

        override fun onTransitionPause(transition: Transition) {
        }

        override fun onTransitionCancel(transition: Transition) {
        }

        override fun onTransitionStart(transition: Transition) {
        }
    })
    // Same order as doByTransition: the delayed transition starts before the width changes, or the
    // change would not be animated.
    TransitionManager.beginDelayedTransition(parent as ViewGroup, animation)
    val params = layoutParams
    // The width is in pixels or a LayoutParams constant such as MATCH_PARENT.
    params.width = width
    // Reassigning the params requests a new layout; changing width alone on the object would not.
    layoutParams = params
}

/**
 * Animate change of height of a view
 * @param height : required height
 * @param actionOnAnimationEnd : Any action you want to perform when animation end
 */
internal fun View.animateViewHeight(animation: Transition, height: Int, actionOnAnimationEnd: (() -> Unit)?) {
    animation.addListener(object : Transition.TransitionListener {
        override fun onTransitionEnd(transition: Transition) {
            actionOnAnimationEnd?.invoke()
        }

        override fun onTransitionResume(transition: Transition) {
        }

        override fun onTransitionPause(transition: Transition) {
        }

        override fun onTransitionCancel(transition: Transition) {
        }

        override fun onTransitionStart(transition: Transition) {
        }
    })
    // Same order as the width helper: begin the transition, then change height and reassign the
    // params to request layout.
    TransitionManager.beginDelayedTransition(parent as ViewGroup, animation)
    val params = layoutParams
    params.height = height
    layoutParams = params
}

/**
 * Changes both sizes in one transition; note that width and height come first here and the
 * transition third, unlike the single-axis helpers.
 */
internal fun View.animateHeightWidth(width: Int, height: Int, animation: Transition, actionOnAnimationEnd: (() -> Unit)?) {
    animation.addListener(object : Transition.TransitionListener {
        override fun onTransitionEnd(transition: Transition) {
            actionOnAnimationEnd?.invoke()
        }

        override fun onTransitionResume(transition: Transition) {
        }

        override fun onTransitionPause(transition: Transition) {
        }

        override fun onTransitionCancel(transition: Transition) {
        }

        override fun onTransitionStart(transition: Transition) {
        }
    })
    TransitionManager.beginDelayedTransition(parent as ViewGroup, animation)
    val params = layoutParams
    params.width = width
    params.height = height
    layoutParams = params
}

internal fun EditText.ActionListener(actionToListen: Int, context: Context, workOnAction: () -> Unit) {
    // The lambda's result tells the editor whether the action was consumed. Returning false for
    // other action ids leaves default handling in place. On a match the work runs before the
    // keyboard is hidden.
    setOnEditorActionListener { _, actionId, _ ->
        val handled = actionId == actionToListen
        if (handled) {
            workOnAction()
            HideKeyboard(context)
        }
        handled
    }
}

internal fun EditText.HideKeyboard(context: Context) {
    // Focus is cleared first so the field stops taking input, then the keyboard is dismissed for
    // this view's window.
    clearFocus()
    val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    imm.hideSoftInputFromWindow(windowToken, 0)
}

internal fun EditText.ShowKeyboard(context: Context) {
    val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    imm.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT)
}

/**
 * Runs the block once per view in argument order, passing each view as both receiver and argument,
 * so callers can write onAll(a, b) { Gone() }. Being inline, the block may return from the
 * enclosing function.
 */
inline fun onAll(vararg item: View, function: View.(View) -> Unit) {
    for (element in item)
        element.function(element)
}


/**
 * Below API 23 the permission is granted at install time, so this returns true. On newer levels it
 * checks the runtime grant and, when asked, starts the request with code 1 but still returns
 * false, since the answer only arrives later through the activity's permission result callback.
 */
fun Activity.isWritePermissionGranted(requestIfNotGranted: Boolean): Boolean {
    var permission_granted = true
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
        } else {
            if (requestIfNotGranted) ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 1)
            permission_granted = false
        }
    }
    return permission_granted
}


/**
 * Creates the type folder under a fixed app folder on external storage if needed; if mkdirs fails,
 * the storage root is returned instead. For example, fileType "Video" gives the storage root
 * followed by /Downloader Manager/Video.
 */
internal fun givePath(fileType: String): String {
    val folder = File(Environment.getExternalStorageDirectory().toString() + "/Downloader Manager" + "/" + fileType)
    var path: String
    if (!folder.exists()) {
        val success = folder.mkdirs()
        path = if (success) {
            folder.toString()
        } else {
            Environment.getExternalStorageDirectory().toString()
        }
    } else {
        path = folder.toString()
    }
    return path
}

internal fun View.twoActions(actionOffClick: () -> Unit, actionOnClick: () -> Unit) {
    // The tag must already be "off" or "on". Leaving "off" runs actionOffClick and leaving "on"
    // runs actionOnClick. Any other tag, including null, matches neither branch, so nothing runs
    // and the tag is left unchanged.
    when (tag) {
        "off" -> {
            tag = "on"
            actionOffClick()
        }
        "on" -> {
            tag = "off"
            actionOnClick()
        }
    }
}

internal fun giveFileExtension(fileName: String): String? {
    // Takes the text from the last dot to the end, dot included. For example, "song.mp3" gives
    // ".mp3", "a.tar.gz" gives ".gz", "file." gives "." and a name without a dot gives null.
    if (fileName.contains(".")) {
        val file_extension = fileName.substring(fileName.lastIndexOf("."), fileName.length)
        L("Extension of file =$file_extension")
        if (fileName.endsWith(file_extension)) {
            return file_extension
        }
    } else L("file not have any extension")
    return null
}

fun ProgressBar.updateProgressSmoothly(progress: Int) {
    // ObjectAnimator drives setProgress through the "progress" property, moving from the current
    // value to the target over half a second and slowing toward the end.
    val animation = ObjectAnimator.ofInt(this, "progress", progress)
    animation.duration = 500 // 0.5 second
    animation.interpolator = DecelerateInterpolator()
    animation.start()
}

/**
 * Divides by 1024 at most twice, with integer division dropping remainders, so sizes from 1024 KB
 * up are shown in MB. For example, 5,000,000 becomes 4882 KB and then "4 MB", while 1,500,000,000
 * gives "1,430 MB". Values under 1024 get no suffix, and null gives an empty string.
 */
internal fun Long?.formatSize(): String {
    val size = this ?: return ""

    var sizeTemp = size
    var suffix: String? = null

    if (sizeTemp >= 1024) {
        suffix = " KB"
        sizeTemp /= 1024
        if (sizeTemp >= 1024) {
            suffix = " MB"
            sizeTemp /= 1024
        }
    }

    val resultBuffer = StringBuilder(sizeTemp.toString())

    // Offsets are length minus 3, 6 and so on, stopping before index 0 so no leading comma
    // appears. Inserting from the right keeps the smaller offsets valid. For "1430" the only
    // insert is at 1, giving "1,430".
    var commaOffSet = resultBuffer.length - 3
    while (commaOffSet > 0) {
        resultBuffer.insert(commaOffSet, ",")
        commaOffSet -= 3
    }

    if (suffix != null) resultBuffer.append(suffix)
    return resultBuffer.toString()
}

/**
 * Gives used as a percentage of the receiver, e.g. 10000L.calculatePercentageOfLong(2500) is 25.0.
 * The math is done in Double, so a zero receiver gives infinity or NaN rather than throwing.
 */
internal fun Long.calculatePercentageOfLong(used: Long): Float = (used * 1.0 / this * 100).toFloat()

internal fun getCompatColor(context: Context, colorId: Int): Int {
    return ResourcesCompat.getColor(context.resources, colorId, null)
}

/**
 * This method is used to check that item is deleted or not and to perform some action on item you need to mention it in action lambda
 */
internal fun RecyclerView.ViewHolder.safePositionClick(action: () -> Unit) {
    // adapterPosition is NO_POSITION once the holder's item is removed or while the adapter is
    // being updated, so the action is skipped rather than run against a stale index.
    if (RecyclerView.NO_POSITION != adapterPosition) {
        L(adapterPosition.toString())
        action()
    }
}


fun Context.isServiceRunning(serviceClass: Class<*>): Boolean {
    val manager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    // Matches by fully qualified class name. From API 26 getRunningServices lists only the
    // caller's own services, so this can only see services of this app.
    for (service in manager.getRunningServices(Integer.MAX_VALUE)) {
        if (serviceClass.name == service.service.className) {
            return true
        }
    }
    return false
}

internal fun todayDate(): DateInfo {
    // Calendar months are zero-based, so January reaches DateInfo as 0; the arguments are day of
    // month, month and year in that order.
    val calendar = Calendar.getInstance()
    val year = calendar[Calendar.YEAR]
    val month = calendar[Calendar.MONTH]
    val date = calendar[Calendar.DATE]
    return DateInfo(date, month, year)
}

internal fun isTimeGone(timeInfo: TimeInfo): Boolean {
    var isTimeGone = false
    // Only the hour and minute of the current local time are compared, and dates are ignored. At
    // 14:30, a time of 13:59 is gone by the hour check, 14:29 is gone by the minute check, and
    // 14:30 itself is not gone.
    val calendar = Calendar.getInstance()
    val current_hour = calendar[Calendar.HOUR_OF_DAY]
    val current_minute = calendar[Calendar.MINUTE]
    if (current_hour > timeInfo.hour) {
        // if current hour is greater than that of alarm , alarm's time is gone
        isTimeGone = true
        L(" Hour $current_hour>${timeInfo.hour}")
    } else if (current_hour == timeInfo.hour) {
        if (current_minute > timeInfo.minute) {
            isTimeGone = true
            L("Minute $current_minute>${timeInfo.minute}")
        }
    }
    return isTimeGone

}

fun RecyclerView.updateInsert(position: Int, last: Int) {
    // An adapter must be set. The second argument of notifyItemRangeChanged is an item count, so
    // last is read as how many items from position onward changed.
    adapter.notifyItemInserted(position)
    adapter.notifyItemRangeChanged(position, last)
}

fun RecyclerView.updateRemove(position: Int, last: Int) {
    // Same as updateRemove's counterpart for inserts: last is the count of changed items starting
    // at position.
    adapter.notifyItemRemoved(position)
    adapter.notifyItemRangeChanged(position, last)
}

internal fun Context.isConnectedToWifi(): Boolean {
    val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    val active_networkInfo = cm.activeNetworkInfo


    // Returns false only when there is an active network of mobile type. No active network, Wi-Fi
    // or any other type gives true.
    return !(active_networkInfo != null && active_networkInfo.type != ConnectivityManager.TYPE_WIFI && active_networkInfo.type == ConnectivityManager.TYPE_MOBILE)
}

fun Context.doAnim(animId: Int, onWhichView: View, actionOnAnimationEnd: (() -> Unit)?) {
    val myAnim = AnimationUtils.loadAnimation(this, animId)
    myAnim.setAnimationListener(object : Animation.AnimationListener {
        override fun onAnimationRepeat(p0: Animation?) {

        }

        override fun onAnimationEnd(p0: Animation?) {
            // The callback runs when the view animation finishes, after its last frame.
            actionOnAnimationEnd?.invoke()
        }

        override fun onAnimationStart(p0: Animation?) {

        }
    })
    onWhichView.startAnimation(myAnim)
}

fun Context.shareAppLink() {
    val sharingIntent = Intent(Intent.ACTION_SEND)
    // The shared text is a store link built from this app's package name.
    sharingIntent.putExtra(Intent.EXTRA_TEXT, "http://play.google.com/store/apps/details?id=${packageName}")
    sharingIntent.type = "text/plain"
    startActivity(Intent.createChooser(sharingIntent, "Share link by"))
}

fun Context.openFile(path: String, mimeType: String, fileType: FileType) {

    val file = File(path)

    // Checking first means a deleted file produces a toast instead of an intent pointing at
    // nothing.
    if (!file.exists()) {
        Toast.makeText(this, "File not found,this file is deleted", Toast.LENGTH_LONG).show()
        return
    }

    // From API 24, handing a file Uri to another app throws FileUriExposedException. A
    // FileProvider content Uri with a temporary read grant is used instead, and its authority must
    // match a provider declared in the manifest.
    val open = { mimeTypeOpen: String ->
        val intent = Intent(Intent.ACTION_VIEW)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val fileUri = FileProvider.getUriForFile(this,
                    applicationContext
                            .packageName + ".my.package.name.provider", file)
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            intent.setDataAndType(fileUri, mimeTypeOpen)
        } else {
            intent.setDataAndType(Uri.fromFile(file), mimeTypeOpen)
        }
        intent
    }
    try {
        if (fileType == FileType.MUSIC) {
            startActivity(open("audio/*"))
        } else {
            startActivity(open(mimeType))
        }
    } catch (e: ActivityNotFoundException) {
        Toast.makeText(this, "No activity found for this file", Toast.LENGTH_LONG).show()
    }
}


fun getMimeTypeFromPath(path: String): String? {
    val extension = MimeTypeMap.getFileExtensionFromUrl(path)
    // The extension is lowercased because the MIME table is keyed in lower case, so "Song.MP3"
    // still resolves; an unknown extension gives null.
    return extension?.let { MimeTypeMap.getSingleton().getMimeTypeFromExtension(it.toLowerCase()) }
}
