/*
 * Base fragment that inflates the layout a subclass names and hands the subclass's toolbar to the
 * hosting ContainerActivity once the activity exists. It clears that toolbar when the view is
 * destroyed and owns one optional blocking progress dialog.
 */
package com.telnonix.gantavya.base

import android.app.ProgressDialog
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.telnonix.downloadmanager.container.ContainerActivity

abstract class BaseFragment : Fragment() {

    var progressDialog: ProgressDialog? = null

    abstract fun getFragmentLayout(): Int
    abstract fun getFragmentToolbar(): Toolbar?

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater?.inflate(getFragmentLayout(), container, false)
    }

    /**
     * The cast throws if any activity other than ContainerActivity hosts the fragment; the toolbar
     * passed may be null.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        (activity as ContainerActivity).setToolbar(getFragmentToolbar())
    }
    override fun onDestroyView() {
        (activity as ContainerActivity).setToolbar(null)
        progressDialog?.dismiss()
        progressDialog = null
        super.onDestroyView()
    }

    /**
     * Each call creates a new non-cancellable indeterminate dialog and overwrites the stored
     * reference.
     */
    fun showProgressDialog(message : String) {
        progressDialog = ProgressDialog(activity)
        progressDialog?.isIndeterminate = true
        progressDialog?.setCancelable(false)
        progressDialog?.setMessage(message)
        progressDialog?.show()
    }

    fun hideDialog() {
        if (progressDialog != null) {
            // Only a showing dialog is dismissed and cleared; a dialog that is not showing keeps
            // its reference.
            if (progressDialog?.isShowing!!) {
                progressDialog?.dismiss()
                progressDialog = null
            }
        }
    }

}
