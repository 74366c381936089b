/*
 * Keeps the error log's files in one directory: fatal.txt (the last unhandled crash, one slot),
 * navigation.txt (this session's activity checkpoint), previous_navigation.txt (the last session's,
 * moved there by beginSession), issue.txt (the partial checkpoint of a running issue recording) and
 * records/ with one UTF-8 text file per saved record, at most 50, the oldest removed first. Every
 * file is written to a temporary file and renamed into place, so a reader never sees half a
 * report. ErrorLog calls everything on its writer thread except fatal, which runs on the crashing
 * thread and so touches only its own temporary file.
 */
package com.cyterix.easyplayer

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.atomic.AtomicInteger

internal class DiagnosticLogStore(private val dir: File) {
    private val records = File(dir, "records")
    private val fatalFile = File(dir, "fatal.txt")
    private val navigationFile = File(dir, "navigation.txt")
    private val previousFile = File(dir, "previous_navigation.txt")
    private val issueFile = File(dir, "issue.txt")
    private val sequence = AtomicInteger()

    /**
     * Runs once per process before any other write: the last session's activity becomes the
     * previous one (or is dropped when that session flushed none), and an issue recording the
     * process did not finish is saved as a record from its last checkpoint.
     */
    @Synchronized
    fun beginSession() {
        if (navigationFile.isFile) {
            if (!navigationFile.renameTo(previousFile)) {
                write(previousFile, read(navigationFile))
                navigationFile.delete()
            }
        } else previousFile.delete()
        val issue = read(issueFile)
        if (issue.isNotBlank()) append(issue)
        issueFile.delete()
    }

    @Synchronized
    fun navigation(text: String) = write(navigationFile, text)

    @Synchronized
    fun issue(text: String) = write(issueFile, text)

    @Synchronized
    fun clearIssue() {
        if (issueFile.exists() && !issueFile.delete()) throw IOException("Could not delete $issueFile")
    }

    /** Stores one record and prunes to the newest 50; throws when the record was not written. */
    @Synchronized
    fun append(text: String) {
        // Names sort by creation: zero-padded wall-clock milliseconds, then a per-process counter.
        val name = "%015d-%06d.txt".format(System.currentTimeMillis(), sequence.incrementAndGet() % 1_000_000)
        write(File(records, name), text)
        val stored = recordFiles()
        stored.dropLast(MAX_RECORDS).forEach { it.delete() }
    }

    /**
     * Written synchronously and flushed to disk, because the process may end right after. Does not
     * take the store's lock, so a crash while the writer thread is busy cannot wait on it.
     */
    fun fatal(text: String) {
        write(fatalFile, text, "fatal-${Thread.currentThread().id}.tmp")
    }

    /** Deletes every file of the store; throws if one remains. */
    @Synchronized
    fun clear() {
        records.listFiles()?.forEach { it.delete() }
        dir.listFiles()?.forEach { if (it.isFile) it.delete() }
        val left = records.listFiles().orEmpty().toList() + dir.listFiles().orEmpty().filter { it.isFile }
        if (left.isNotEmpty()) throw IOException("Could not delete ${left.joinToString { it.name }}")
    }

    /** The crash slot ("" when empty) and the stored records, newest first. */
    @Synchronized
    fun entries(): Pair<String, List<String>> {
        val stored = recordFiles().asReversed().mapNotNull { file ->
            runCatching { read(file) }.getOrNull()?.takeIf { it.isNotBlank() }
        }
        return read(fatalFile) to stored
    }

    /** The activity checkpoint of the session before this one, or "" if it left none. */
    @Synchronized
    fun previousNavigation(): String = read(previousFile)

    /** Record files oldest first; temporary files are skipped. */
    private fun recordFiles(): List<File> =
        records.listFiles { file -> file.isFile && file.name.endsWith(".txt") }.orEmpty().sortedBy { it.name }

    private fun read(file: File): String = if (file.isFile) file.readText(Charsets.UTF_8) else ""

    private fun write(target: File, text: String, temporaryName: String = target.name + ".tmp") {
        val parent = target.parentFile ?: dir
        if (!parent.isDirectory && !parent.mkdirs() && !parent.isDirectory) {
            throw IOException("Could not create $parent")
        }
        val temporary = File(parent, temporaryName)
        val bounded = if (text.length > MAX_TEXT) text.take(MAX_TEXT) + "\n[truncated]\n" else text
        try {
            FileOutputStream(temporary).use { stream ->
                stream.write(bounded.toByteArray(Charsets.UTF_8))
                stream.flush()
                stream.fd.sync()
            }
            if (!temporary.renameTo(target)) throw IOException("Could not replace $target")
        } catch (error: IOException) {
            temporary.delete()
            throw error
        }
    }

    private companion object {
        const val MAX_RECORDS = 50
        /** Characters kept of one text, so a runaway report cannot fill the device. */
        const val MAX_TEXT = 256 * 1024
    }
}
