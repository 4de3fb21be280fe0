/*
 * Shows the stored files of one category as a list inside a pager page, with a placeholder when
 * the list is empty. The page index arrives through fragment arguments, which onCreate turns into
 * a FilePresenter and an initial load into filesList. onActivityCreated then wires the
 * RecyclerView and the empty-state view. While started, the fragment is registered on the shared
 * event bus, so an AddNewFileToFilesList event reloads filesList and refreshes the adapter.
 * Tapping a row opens the file and the share button shares it, both using a location joined from
 * directory and name.
 */
package com.telnonix.downloadmanager.files.fileslistcontainer

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import com.telnonix.downloadmanager.R
import com.telnonix.downloadmanager.data.DatabaseManager
import com.telnonix.downloadmanager.ottoevents.AddNewFileToFilesList
import com.telnonix.downloadmanager.ottoevents.BusStation
import com.telnonix.downloadmanager.util.FileInfo
import com.telnonix.downloadmanager.util.Gone
import com.telnonix.downloadmanager.util.L
import com.telnonix.downloadmanager.util.Visible
import com.telnonix.downloadmanager.util.changeFileLogoWithBackground
import com.telnonix.downloadmanager.util.openFile
import com.telnonix.downloadmanager.util.setupNoItemLayout
import com.telnonix.downloadmanager.util.shareFile
import com.squareup.otto.Subscribe

class FilesListContainer : Fragment() {


    companion object {
        private var PAGE_NUMBER_ARG = "PAGE"
        /**
         * The page index is kept in the arguments Bundle so it is still available when the system
         * recreates the fragment through its no-argument constructor.
         */
        fun newInstance(pageNumber : Int) : Fragment{
            val bundle = Bundle()
            bundle.putInt(PAGE_NUMBER_ARG, pageNumber)
            val frg = FilesListContainer()
            frg.arguments = bundle
            return frg
        }
    }
    private lateinit var filesPresenter : FilePresenter

    /**
     * Registering in onStart is paired with unregistering in onStop, so events arrive only while
     * the fragment is started, which is after its view has been set up.
     */
    override fun onStart() {
        super.onStart()
        BusStation.bus.register(this)
    }

    /**
     * Backing list read by FilesAdapter. It is filled in onCreate, before the adapter exists, and
     * updateList later refills it in place, so the adapter always reads this same list object.
     */
    val filesList = mutableListOf<FileInfo>()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)


        val currentPage : Int = arguments.getInt(PAGE_NUMBER_ARG)
        val manager = DatabaseManager(activity)
        filesPresenter = FilePresenter(manager, currentPage)
        filesList.addAll(filesPresenter.giveFilesOfType())
    }


    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater!!.inflate(R.layout.base_list_container_fragment, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        view.findViewById<RecyclerView>(R.id.base_recyclerView).adapter = FilesAdapter()
        view.findViewById<RecyclerView>(R.id.base_recyclerView).layoutManager = LinearLayoutManager(activity)
        // The presenter's NoItemData is destructured into its first three components: image
        // resource, title and message.
        val (imageRes, title, message) = filesPresenter.giveNoItemData()
        setupNoItemLayout(activity, view.findViewById(R.id.no_item_base_list), imageRes, title, message)
        // Runs after the adapter is attached, so the placeholder reflects the list loaded in
        // onCreate.
        checkForNoItem()
    }

    /**
     * Shows the empty-state view when filesList has no entries and hides it otherwise. It is
     * called after each change to filesList so the placeholder and the list stay consistent.
     */
    private fun checkForNoItem(){
        if (filesList.size == 0){
            view.findViewById<View>(R.id.no_item_base_list).Visible()
        }else{
            view.findViewById<View>(R.id.no_item_base_list).Gone()

        }
    }

    /**
     * Otto calls this for each posted AddNewFileToFilesList while the fragment is registered. The
     * event's content is not read; only its arrival triggers a reload.
     */
    @Subscribe
    fun onRefreshFilesEvent(event : AddNewFileToFilesList){
        updateList()
    }

    override fun onStop() {
        super.onStop()
        BusStation.bus.unregister(this)
    }

    /**
     * Clears and refills the same list rather than assigning a new one, then notifies a full data
     * change, since any number of rows may differ.
     */
    private fun updateList(){
        filesList.clear()
        filesList.addAll(filesPresenter.giveFilesOfType())
        view.findViewById<RecyclerView>(R.id.base_recyclerView).adapter.notifyDataSetChanged()
        checkForNoItem()

    }

    inner class FilesAdapter: RecyclerView.Adapter<FilesAdapter.FilesHolder>(){

        /**
         * Each bind reads filesList at that position, so refilled data appears as rows rebind.
         */
        override fun onBindViewHolder(holder: FilesHolder?, position: Int) {
            holder?.fileNameText?.text = filesList[position].fileName
            holder?.fileLogo?.changeFileLogoWithBackground(filesList[position].fileType)
        }

        override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): FilesHolder {
            val view = LayoutInflater.from(parent?.context).inflate(R.layout.files_row, parent, false)
            return FilesHolder(view)
        }

        override fun getItemCount(): Int {
            return filesList.size
        }

        /**
         * The holder is an inner class so its click handlers can reach the fragment's activity and
         * filesList.
         */
        inner class FilesHolder(view: View): RecyclerView.ViewHolder(view){
            val fileNameText = itemView.findViewById<TextView>(R.id.fileNameFiles)
            val fileLogo = itemView.findViewById<ImageView>(R.id.fileLogoFiles)
            val shareFile = itemView.findViewById<ImageButton>(R.id.shareBtnFiles)

            init {
                shareFile.setOnClickListener {
                    // adapterPosition is NO_POSITION (-1) while the row is not laid out or is
                    // being removed, so such clicks are ignored instead of indexing filesList with
                    // -1.
                    if (RecyclerView.NO_POSITION != adapterPosition ){
                        L(adapterPosition.toString())
                        // Shares by MIME type and full location; for example, path
                        // /sdcard/Download with name a.mp3 gives /sdcard/Download/a.mp3.
                        activity.shareFile(filesList[adapterPosition].fileMimeType, filesList[adapterPosition].path+"/"+filesList[adapterPosition].fileName)
                    }
                }
                itemView.setOnClickListener {
                    if (RecyclerView.NO_POSITION != adapterPosition ){
                        L(adapterPosition.toString())
                        // The full file location is built from the directory path plus "/" plus
                        // the file name, as for sharing.
                        activity.openFile(filesList[adapterPosition].path+"/"+filesList[adapterPosition].fileName, filesList[adapterPosition].fileMimeType, filesList[adapterPosition].fileType)

                    }
                }
            }
        }
    }
}
