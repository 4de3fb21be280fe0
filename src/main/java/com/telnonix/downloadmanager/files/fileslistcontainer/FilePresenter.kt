/*
 * Turns a pager page index into one file category, a color resource and empty-state text, then
 * answers list and empty-state queries for that category. The category is fixed once in the
 * constructor. Each giveFilesOfType call queries the database manager again, so results reflect
 * the stored data at call time.
 */
package com.telnonix.downloadmanager.files.fileslistcontainer

import com.telnonix.downloadmanager.R
import com.telnonix.downloadmanager.data.DatabaseManager
import com.telnonix.downloadmanager.files.FilesContract
import com.telnonix.downloadmanager.util.FileInfo
import com.telnonix.downloadmanager.util.FileType
import com.telnonix.downloadmanager.util.NoItemData

class FilePresenter(private val databaseManager: DatabaseManager, currentPage : Int) : FilesContract.IPresenter {


    private var MUSIC_PAGE = 0
    private val VIDEO_PAGE = 1
    private val ZIP_PAGE = 2
    private val DOC_PAGE = 3
    private val OTHER_PAGE = 4
    private var CURRENT_FILE_TYPE = FileType.OTHER

    private var colorOfFile = R.color.other
    private var noItemData : NoItemData? = null

    /**
     * Indices 0 to 4 follow the tab order in FilesPager. An index outside that range matches no
     * branch, which leaves the type OTHER and noItemData null.
     */
    init {
        when (currentPage) {
            MUSIC_PAGE -> {
                CURRENT_FILE_TYPE = FileType.MUSIC
                colorOfFile = R.color.music
                noItemData = NoItemData(R.drawable.file_music, "NO MUSIC FILES", "your downloaded music files will shown here")
            }
            VIDEO_PAGE -> {
                CURRENT_FILE_TYPE = FileType.VIDEO
                colorOfFile = R.color.video
                noItemData = NoItemData(R.drawable.file_video, "NO VIDEO FILES", "your downloaded video files will shown here")
            }
            ZIP_PAGE -> {
                CURRENT_FILE_TYPE = FileType.ZIP
                colorOfFile = R.color.zip
                noItemData = NoItemData(R.drawable.file_zip, "NO ZIP FILES", "your downloaded zip files will shown here")
            }
            DOC_PAGE -> {
                CURRENT_FILE_TYPE = FileType.DOC
                colorOfFile = R.color.doc
                noItemData = NoItemData(R.drawable.file_doc, "NO DOCUMENT FILES", "your downloaded document files will shown here")
            }
            OTHER_PAGE -> {
                CURRENT_FILE_TYPE = FileType.OTHER
                colorOfFile = R.color.other
                noItemData = NoItemData(R.drawable.file_others, "NO OTHER FILES", "your downloaded other files will shown here")
            }
        }
    }

    override fun giveFilesOfType() : List<FileInfo>{
        return databaseManager.getFileByType(CURRENT_FILE_TYPE)
    }

    override fun giveNoItemData(): NoItemData {
        // Falls back to a generic empty-state entry when noItemData stayed null, which happens
        // only for a page index outside 0 to 4.
        return this.noItemData?:NoItemData(R.drawable.file_others, "NO FILES", "")
    }

}
