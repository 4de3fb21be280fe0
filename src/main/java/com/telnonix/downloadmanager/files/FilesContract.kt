/*
 * Declares what a file-list presenter supplies: its category's files and empty-state content.
 */
package com.telnonix.downloadmanager.files

import com.telnonix.downloadmanager.util.FileInfo
import com.telnonix.downloadmanager.util.NoItemData

interface FilesContract {


    interface IPresenter{

        fun giveFilesOfType() : List<FileInfo>
        fun giveNoItemData(): NoItemData
    }
}
