/*
 * Collects diagnostic text for the app and writes it through one background executor to a
 * DiagnosticLogStore under the app's files directory. install must run first: it sets the context,
 * store and version, chains the default uncaught-exception handler, and sets installed, which the
 * writers check. Scene, action and event text go into an in-memory buffer, and record, saveIssue,
 * saveReport and the delayed event flush copy that buffer plus a header into the store. A
 * generation counter bumped by clear makes writes queued before an erase drop themselves, and
 * entries merges stored reports with recent Android process exit records.
 */
package com.cyterix.easyplayer

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Build
import android.os.Process
import android.os.SystemClock
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.ThreadFactory
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlin.system.exitProcess

/**
 * Small local error journal. It keeps exception reports plus a short tail of
 * navigation events.
 */
object ErrorLog {
    /**
     * Set once at the end of install; event skips disk work and record and captureFatal return
     * early until it is true.
     */
    private var installed = false
    private lateinit var context: Context
    private lateinit var store: DiagnosticLogStore
    /**
     * In-memory tail of timestamped event lines, copied into every report until clear empties it.
     */
    private val events = DiagnosticEvents()
    /**
     * True while a delayed event flush is scheduled, so a burst of events costs one disk write.
     */
    private val checkpointPending = AtomicBoolean()
    /**
     * Incremented only by clear. Tasks capture it when queued and do nothing if it changed before
     * they run, so work queued before an erase cannot write old data back.
     */
    private val generation = AtomicLong()

    @Volatile
    var scene: String = "startup"
        set(value) {
            field = value
            // Every screen change is also logged as an event, which may schedule a flush.
            event("Screen: $value")
        }

    @Volatile
    var action: String = "No remote action recorded"
        /**
         * Set only by noteRemote; header copies it into each report.
         */
        private set

    /**
     * Optional hook; performance() wraps its result under an ACTIVE ISSUE RECORDING heading and
     * treats an exception as no result.
     */
    @Volatile
    var performanceContext: (() -> String)? = null

    @Volatile
    var detailed: Boolean = false
        set(value) {
            field = value
            // Before install there is no context, so the value stays in memory only; install
            // assigns it before setting installed and so does not write it back.
            if (installed) {
                io.execute {
                    context.getSharedPreferences("error_log", Context.MODE_PRIVATE)
                        .edit().putBoolean("detailed", value).apply()
                }
            }
        }

    private var version = ""
    /**
     * Count of record writes accepted but not yet finished on the writer thread.
     */
    private val queued = AtomicInteger()

    // A single writer thread at background priority keeps diagnostic writes off the
    // UI and playback threads.
    private val io = ScheduledThreadPoolExecutor(1, ThreadFactory { work ->
        Thread({
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND)
            work.run()
        }, "nn-error-log")
    }).apply {
        // Cancelled scheduled tasks leave the queue at once instead of waiting out their delay.
        removeOnCancelPolicy = true
    }

    /**
     * Later calls are ignored, even with another context.
     */
    fun install(app: Context) {
        if (installed) return
        context = app.applicationContext
        store = DiagnosticLogStore(File(context.filesDir, "diagnostics"))
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        // longVersionCode exists from API 28; older versions only have the int versionCode.
        val code = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else info.versionCode.toLong()
        version = "${info.versionName} ($code)"
        detailed = context.getSharedPreferences("error_log", Context.MODE_PRIVATE)
            .getBoolean("detailed", false)
        installed = true
        // Queued first on the single writer, so it runs before any write queued afterwards.
        io.execute { runCatching { store.beginSession() } }
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            runCatching { captureFatal(thread, throwable) }
            if (previous != null) previous.uncaughtException(thread, throwable)
            else {
                // With no earlier handler the process is ended here instead of staying alive after
                // the crash.
                Process.killProcess(Process.myPid())
                exitProcess(10)
            }
        }
    }

    fun noteRemote(value: String, repeated: Boolean) {
        action = value
        // Repeated remote actions update action but become events only in detailed mode.
        if (!repeated || detailed) event(value)
    }

    /** Records a navigation/lifecycle event and debounces its disk flush. */
    fun event(value: String, detailedOnly: Boolean = false) {
        if (detailedOnly && !detailed) return
        // Prefixed with milliseconds since boot and cut to 220 characters, so a 300-character
        // message keeps its first 220.
        events.add("${SystemClock.elapsedRealtime()} ms · ${value.take(220)}")
        // Before install events stay in memory only. If a flush is pending, this event rides
        // along, because the snapshot is taken when the flush runs.
        if (!installed || !checkpointPending.compareAndSet(false, true)) return
        val eventGeneration = generation.get()
        // Example: events at 0 s, 0.5 s and 1.8 s all land in one write at about 2 s; an event
        // after that write starts schedules the next.
        io.schedule({
            try {
                if (eventGeneration != generation.get()) return@schedule
                runCatching {
                    store.navigation(header("Recent activity", DiagnosticKind.REPORT) +
                        events.snapshot())
                }
            }
            finally { checkpointPending.set(false) }
        }, 2, TimeUnit.SECONDS)
    }

    /**
     * The snapshot lambda is evaluated later on the writer thread, not on the caller's thread.
     */
    fun checkpointIssue(snapshot: () -> String) {
        val eventGeneration = generation.get()
        io.execute {
            if (eventGeneration != generation.get()) return@execute
            runCatching {
                store.issue(
                    header("Issue recording (partial)", DiagnosticKind.REPORT) + snapshot()
                )
            }
        }
    }

    fun saveIssue(snapshot: () -> String) {
        val eventGeneration = generation.get()
        // Activity is copied now on the caller's thread, while snapshot() runs later on the writer
        // thread.
        val recentActivity = events.snapshot()
        io.execute {
            if (eventGeneration != generation.get()) return@execute
            runCatching {
                store.append(
                    header("Issue recording", DiagnosticKind.REPORT) + snapshot() +
                        "\nRECENT ACTIVITY\n$recentActivity"
                )
                // Reached only if the append returned normally.
                store.clearIssue()
            }
        }
    }

    private fun performance(): String =
        runCatching { performanceContext?.invoke() }
            .getOrNull()
            ?.let { "\nACTIVE ISSUE RECORDING\n$it\n" }
            .orEmpty()

    /** Synchronously stores a user-requested report. */
    fun saveReport() {
        val report = header("Saved diagnostic report", DiagnosticKind.REPORT) + performance() +
            "\nRECENT ACTIVITY (oldest first)\n${events.snapshot()}"
        // Blocks the caller up to five seconds and rethrows a failed or timed-out write, unlike
        // the other writers, which swallow errors.
        io.submit { store.append(report) }.get(5, TimeUnit.SECONDS)
    }

    /**
     * A new formatter per call avoids sharing SimpleDateFormat, which is not thread-safe, between
     * threads.
     */
    private fun stamp(): String = SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US).format(Date())

    private fun header(category: String, kind: DiagnosticKind = DiagnosticKind.ERROR): String {
        val runtime = Runtime.getRuntime()
        // Example: totalMemory 64 MB and freeMemory 16 MB give 49152 KB used.
        val usedKb = (runtime.totalMemory() - runtime.freeMemory()) / 1024L
        val maxKb = runtime.maxMemory() / 1024L
        return "${stamp()} · ${kind.name} · $category\n" +
            "App $version\n" +
            "${Build.MANUFACTURER} ${Build.MODEL} · Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})\n" +
            "Screen: $scene\nLast action: $action\nHeap used $usedKb KB / $maxKb KB\n"
    }

    // An uncaught failure can terminate the process immediately after this returns.
    // Keep the append synchronous.
    internal fun captureFatal(thread: Thread, error: Throwable) {
        // Runs on the crashing thread, not the writer, since a queued write could be lost when the
        // process ends.
        if (!installed) return
        store.fatal(header("Unhandled error", DiagnosticKind.CRASH) +
            "Thread: ${DiagnosticTrace.threadName(thread.name)}\n" +
            DiagnosticTrace.format(error) +
            performance() +
            "\nRECENT ACTIVITY (oldest first)\n${events.snapshot()}")
    }

    fun record(category: String, error: Throwable) {
        if (!installed) return
        // There is only one disk writer. A bounded pending count prevents an exception
        // loop from queueing an unbounded number of traces before the writer catches up.
        if (queued.incrementAndGet() > 16) {
            queued.decrementAndGet()
            return
        }
        // Built here so the report reflects the moment of the error, not when the writer reaches
        // it.
        val header = header(category)
        val recentActivity = events.snapshot()
        val performance = performance()
        io.execute {
            runCatching {
                // The finally releases the slot even when the append throws, so failures never use
                // up the 16 slots.
                try {
                    store.append(
                        header + DiagnosticTrace.format(error) + performance +
                            "\nRECENT ACTIVITY (oldest first)\n$recentActivity"
                    )
                } finally { queued.decrementAndGet() }
            }
        }
    }

    /**
     * Blocks up to five seconds; a timeout or failed commit reaches the caller as an exception.
     */
    fun clear() {
        // Waits for the writer so the erase is complete before returning.
        io.submit {
            // Bumped on the writer thread before erasing, so every earlier queued write still
            // pending sees a changed value and skips.
            generation.incrementAndGet()
            events.clear()
            store.clear()
            // commit is synchronous and returns false on failure, which check turns into an
            // exception.
            check(
                context.getSharedPreferences("error_log", Context.MODE_PRIVATE)
                    .edit()
                    .putLong("cleared_at", System.currentTimeMillis())
                    .commit()
            )
        }.get(5, TimeUnit.SECONDS)
    }

    /**
     * A crash entry is headed LAST CRASH, others by kind name; an empty list becomes a fixed
     * message.
     */
    fun report(): String = entries()
        .joinToString("\n\n") { entry ->
            (if (entry.kind == DiagnosticKind.CRASH) "LAST CRASH" else entry.kind.name) +
                "\n" + entry.detail
        }
        .ifBlank { "No recorded errors." }

    /**
     * Runs on the writer thread so reading never interleaves with a write; the caller waits up to
     * five seconds.
     */
    fun entries(): List<DiagnosticEntry> = io.submit<List<DiagnosticEntry>> {
        // The fatal entry, stored records and exit entries are joined in that order, duplicates by
        // id keep the first one, then they are sorted by time descending and cut to 54.
        val (fatal, records) = store.entries()
        // Android exit records from before the last erase are skipped.
        val clearedAt = context.getSharedPreferences("error_log", Context.MODE_PRIVATE)
            .getLong("cleared_at", 0L)
        val previousActivity = store.previousNavigation()
        val androidExits = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            runCatching {
                val manager = context.getSystemService(ActivityManager::class.java) ?: return@runCatching emptyList()
                // Reads at most eight historical exit records.
                val exits = manager.getHistoricalProcessExitReasons(context.packageName, 0, 8)
                // Of up to eight records, only those newer than the last clear are kept, then at
                // most three; if five of eight are newer, the first three remain.
                exits.filter { it.timestamp > clearedAt }.take(3).mapIndexed { index, exit ->
                val reason = when (exit.reason) {
                    ApplicationExitInfo.REASON_EXIT_SELF -> "App exited"
                    ApplicationExitInfo.REASON_SIGNALED -> "Process received a stop signal"
                    ApplicationExitInfo.REASON_LOW_MEMORY -> "Android stopped app for low memory"
                    ApplicationExitInfo.REASON_CRASH -> "App exception"
                    ApplicationExitInfo.REASON_CRASH_NATIVE -> "Native/system-library crash"
                    ApplicationExitInfo.REASON_ANR -> "App stopped responding"
                    ApplicationExitInfo.REASON_INITIALIZATION_FAILURE -> "App initialization failed"
                    ApplicationExitInfo.REASON_PERMISSION_CHANGE -> "App permissions changed"
                    ApplicationExitInfo.REASON_USER_REQUESTED -> "User/system requested stop"
                    ApplicationExitInfo.REASON_USER_STOPPED -> "App stopped"
                    ApplicationExitInfo.REASON_PACKAGE_UPDATED -> "App was updated"
                    else -> "Android exit reason ${exit.reason}"
                }
                val time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US)
                    .format(Date(exit.timestamp))
                // The system exposes facts but not exception types. Show previous
                // navigation only for an abnormal Android termination, not a normal
                // system-requested stop or clean app exit.
                val abnormalExit = index == 0 && exit.reason in setOf(
                    ApplicationExitInfo.REASON_CRASH,
                    ApplicationExitInfo.REASON_CRASH_NATIVE,
                    ApplicationExitInfo.REASON_LOW_MEMORY,
                    ApplicationExitInfo.REASON_ANR,
                    ApplicationExitInfo.REASON_SIGNALED
                )
                val recentActivity = if (abnormalExit && previousActivity.isNotBlank())
                    "\n\nPREVIOUS SESSION ACTIVITY\n$previousActivity" else ""
                // The id is built from timestamp and reason, so the same exit read on a later call
                // keeps the same id.
                DiagnosticEntry(
                    "exit:${exit.timestamp}:${exit.reason}",
                    DiagnosticKind.ANDROID, reason, time,
                    "$time · ANDROID · $reason\nApp $version · ${Build.MANUFACTURER} ${Build.MODEL} · Android ${Build.VERSION.RELEASE}\n" +
                        "Status ${exit.status} · PSS ${exit.pss} KB · RSS ${exit.rss} KB" +
                        recentActivity
                )
                }
            }.getOrElse { emptyList() }
        } else emptyList()
        (listOfNotNull(
            fatal.takeIf { it.isNotBlank() }?.let { DiagnosticEntries.parse(it, DiagnosticKind.CRASH) }
        ) + records.map { DiagnosticEntries.parse(it) } + androidExits)
            .distinctBy { it.id }
            .sortedByDescending { it.time }
            .take(54)
    }.get(5, TimeUnit.SECONDS)
}
