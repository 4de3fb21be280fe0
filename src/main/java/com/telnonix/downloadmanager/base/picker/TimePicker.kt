package com.telnonix.downloadmanager.base.picker

import android.app.Dialog
import android.app.TimePickerDialog
import android.os.Bundle
import android.support.v4.app.DialogFragment

import java.util.Calendar

/*
*   A Fragment to pick time
* */
class TimePicker : DialogFragment(), TimePickerDialog.OnTimeSetListener {

    //Attached Listener for callback
    internal var mListener: Listener? = null

    /*
    *   Callback for time setup set
    * */
    interface Listener {
        fun onScheduleTimeSet(hourOfDay: Int, minute: Int)
    }


    /*
    *   Called to create this picker
    *   @param savedInstanceState previously saved state, if any
    * */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val c = Calendar.getInstance()
        val hour = c.get(Calendar.HOUR_OF_DAY)
        val minute = c.get(Calendar.MINUTE)

        // The final false asks for a 12-hour clock in the dialog, but hourOfDay still comes back
        // in the 0-23 range.
        return TimePickerDialog(activity, this, hour, minute, false)
    }

    /*
   * How PickerDialog will call time:
   *   @param view is android time picker
   *   @param hourOfDay is Selected Hour
   *   @param minute is Selected Minute
   * */
    override fun onTimeSet(view: android.widget.TimePicker, hourOfDay: Int, minute: Int) {
        // With no listener set, the picked time is silently dropped.
        mListener?.onScheduleTimeSet(hourOfDay, minute)
    }

    fun setListener(listener: Listener) {
        mListener = listener
    }

}
