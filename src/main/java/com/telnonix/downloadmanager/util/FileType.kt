/*
 * Lists the five categories a FileInfo can be tagged with.
 */
package com.telnonix.downloadmanager.util

enum class FileType {

    MUSIC, VIDEO, ZIP, DOC, OTHER
}
