package com.telnonix.downloadmanager.base.picker

import android.app.DatePickerDialog
import android.app.Dialog
import android.os.Bundle
import android.support.v4.app.DialogFragment

import com.telnonix.downloadmanager.util.DateInfo
import com.telnonix.downloadmanager.util.T
import com.telnonix.downloadmanager.util.TimeInfo

import java.util.Calendar

/*
*   A Fragment to pick date
* */
class DatePicker : DialogFragment(), DatePickerDialog.OnDateSetListener {


    //Stores Time information
    private var timeInfo: TimeInfo? = null

    //Attached Listener for callback
    private var mListener: Listener? = null

    /*
    *   Callback for date setup set
    * */
    interface Listener {
        fun onScheduleDateSet(timeInfo: TimeInfo, dateInfo: DateInfo)
    }

    /*
    *   To Set New Instance for this picker
    *   @param selectedHour: Hour of the alarm set
    *   @param selectedMinute: Minute of the alarm set
    * */
    companion object {
        /**
         * The "hour" and "minute" keys must match the ones read in onCreateDialog.
         */
        fun newInstance(selectedHour: Int, selectedMinute: Int): DatePicker {
            val datePicker = DatePicker()
            val bundle = Bundle()
            bundle.putInt("hour", selectedHour)
            bundle.putInt("minute", selectedMinute)
            datePicker.arguments = bundle
            return datePicker
        }
    }


    /*
    *   Called to create this picker
    *   @param savedInstanceState previously saved state, if any
    * */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Missing arguments would make these reads fail, so this picker must be built through
        // newInstance.
        val hour = arguments.getInt("hour")
        val minute = arguments.getInt("minute")
        timeInfo = TimeInfo(hour,minute)
        // Use the current date as the default date in the picker
        val c = Calendar.getInstance()
        val year = c.get(Calendar.YEAR)
        val month = c.get(Calendar.MONTH)
        val day = c.get(Calendar.DAY_OF_MONTH)

        // Create a new instance of DatePickerDialog and return it
        return DatePickerDialog(activity, this, year, month, day)
    }



    /*
    * How PickerDialog will call date:
    *   @param view is android date picker
    *   @param year is Selected year
    *   @param month is Selected month
    *   @param dayOfMonth is Selected date
    * */
    override fun onDateSet(view: android.widget.DatePicker?, year: Int, month: Int, dayOfMonth: Int) {
        if (timeInfo != null) {
            // The month is passed through as the dialog gives it, still 0-based, so March arrives
            // as 2.
            mListener?.onScheduleDateSet(timeInfo!!,DateInfo(dayOfMonth,month,year))
        } else {
            // Reached when timeInfo was never set, for example if onCreateDialog did not run
            // before this callback.
            T(activity,"Error while scheduling")
        }

    }

    fun setListener(listener: Listener) {
        // The listener is kept only in a field, so it is lost if the fragment is recreated and the
        // callbacks then do nothing.
        mListener = listener
    }

}
