/*
 * Maps a file name and event type to a file under the app's files dir, and every operation goes
 * through that one mapping.
 */
package com.amazon.apay.instrumentationlib.writer

import android.content.Context
import java.io.File

/**
 * Event files in the app's files dir, one folder for each event type.
 */
class EventFileStore(context: Context) {
    private val root = context.filesDir

    /**
     * Creates the type's folder on every call, so listing, reading and appending never meet a
     * missing folder.
     */
    private fun dir(type: String) = File(root, type).apply { mkdirs() }

    fun getFileInfo(fileName: String, type: String) = File(dir(type), fileName)

    /**
     * File.list returns null when the folder can't be read, which becomes an empty list, and names
     * come back sorted.
     */
    fun getFileList(type: String): List<String> = dir(type).list()?.sorted() ?: emptyList()

    fun appendToFile(fileName: String, data: String, dir: String) = getFileInfo(fileName, dir).appendText(data)

    /**
     * 0 when the file does not exist.
     */
    fun getLastModified(fileName: String, type: String) = getFileInfo(fileName, type).lastModified()

    fun readFile(fileName: String, type: String) = getFileInfo(fileName, type).readText()

    fun deleteFile(fileName: String, type: String) = getFileInfo(fileName, type).delete()

    fun renameFile(fileName: String, newName: String, type: String) =
        getFileInfo(fileName, type).renameTo(getFileInfo(newName, type))
}
