/*
 * Housekeeping for event files kept in an EventFileStore: pruning by age, and turning a finished
 * .tmp file into a .log one.
 */
package com.amazon.apay.instrumentationlib.utils

import com.amazon.apay.instrumentationlib.writer.EventFileStore
import java.util.concurrent.TimeUnit

object FileCleaner {

    /**
     * Deletes the files of that type last modified more than maxAgeDays days ago.
     */
    fun removeOldFiles(files: List<String>, store: EventFileStore, maxAgeDays: Int, type: String) {
        // A maxAgeDays of 7 puts the cutoff 604,800,000 ms before now.
        val oldest = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(maxAgeDays.toLong())
        files.filter { store.getLastModified(it, type) < oldest }.forEach { store.deleteFile(it, type) }
    }

    /**
     * Renames X.tmp to X.log and returns the new name.
     */
    fun convertTmpToLog(store: EventFileStore, fileName: String, type: String): String {
        // removeSuffix strips only a trailing .tmp, so "a.tmp" becomes "a.log", and a name "a"
        // also becomes "a.log".
        val logName = fileName.removeSuffix(".tmp") + ".log"
        store.renameFile(fileName, logName, type)
        return logName
    }
}
