/*
 * Records one live channel in the background as a foreground service. start() registers the run
 * and starts the service, whose writer thread downloads the run's stream address (with the
 * client's user agent, on its own connection) into recordingDirectory as <fileName>.part, aligned
 * to the first MPEG-TS packet. When the run is stopped or its time is up the file is renamed to
 * .ts; a stream that fails or ends early leaves the .part file (listed as Partial). active is the
 * running run and outcome the last result by playlist; the Recordings screen polls both.
 */
package com.cyterix.easyplayer

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import okhttp3.OkHttpClient
import okhttp3.Request

/** This playlist's recordings folder (created by the first recording). */
fun recordingDirectory(context: Context, playlist: String): File =
    File(context.getExternalFilesDir(null) ?: context.filesDir, "recordings/$playlist")

internal class RecordingService : Service() {
    private var writing: RecordingRun? = null

    override fun onBind(intent: Intent?): IBinder? = null

    @Suppress("DEPRECATION")
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val run = active
        if (run == null) { stopSelf(startId); return START_NOT_STICKY }
        startForeground(NOTIFICATION_ID, notification(run))
        if (writing !== run) {
            writing = run
            thread(name = "recording") {
                record(run)
                if (active === run) active = null
                if (writing === run) { stopForeground(true); stopSelf() }
            }
        }
        return START_NOT_STICKY
    }

    private fun record(run: RecordingRun) {
        val directory = recordingDirectory(this, run.playlist).apply { mkdirs() }
        val part = File(directory, run.fileName + ".part")
        val done = { run.stopping || run.timing.remainingMillis(System.currentTimeMillis()) <= 0 }
        val result = runCatching {
            http.newCall(Request.Builder().url(run.url).header("User-Agent", run.agent).build()).execute().use { response ->
                if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
                val input = response.body!!.byteStream()
                val probe = ByteArray(RecordingPolicy.PROBE_SIZE)
                var size = 0
                while (size < probe.size) { val n = input.read(probe, size, probe.size - size); if (n < 0) break; size += n }
                val offset = RecordingPolicy.transportOffset(probe, size) ?: throw IOException("The channel did not send a transport stream")
                part.outputStream().use { out ->
                    out.write(probe, offset, size - offset)
                    val buffer = ByteArray(64 * 1024)
                    while (!done()) {
                        val n = input.read(buffer)
                        if (n < 0) throw IOException("The stream ended early")
                        out.write(buffer, 0, n)
                    }
                }
            }
        }
        outcome = run.playlist to result.fold(
            { if (part.renameTo(File(directory, run.fileName + ".ts"))) "Saved ${run.title}." else "Recording failed: ${run.title} could not be saved." },
            { ErrorLog.record("Recording failed", it); "Recording failed: ${run.title} · ${it.message ?: it.javaClass.simpleName}" }
        )
    }

    @Suppress("DEPRECATION")
    private fun notification(run: RecordingRun): Notification {
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
                NotificationChannel(CHANNEL, "Recordings", NotificationManager.IMPORTANCE_LOW)
            )
            Notification.Builder(this, CHANNEL)
        } else Notification.Builder(this)
        return builder.setSmallIcon(R.drawable.ic_announcement)
            .setContentTitle("Recording ${run.title}")
            .setContentText("Open Recordings to stop and save.")
            .setOngoing(true)
            .build()
    }

    companion object {
        private const val NOTIFICATION_ID = 4107
        private const val CHANNEL = "recordings"
        private val http by lazy { OkHttpClient.Builder().connectTimeout(15, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build() }

        /** The running recording; one at a time. */
        @Volatile var active: RecordingRun? = null

        /** The last recording's playlist and result text. */
        @Volatile var outcome: Pair<String, String>? = null

        /** Starts recording run; false when another one runs or the service cannot start. */
        fun start(context: Context, run: RecordingRun): Boolean {
            synchronized(this) {
                if (active != null) return false
                active = run
            }
            return try {
                val intent = Intent(context, RecordingService::class.java)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(intent) else context.startService(intent)
                true
            } catch (e: RuntimeException) {
                ErrorLog.record("Recording could not start", e)
                active = null
                false
            }
        }

        /** Asks the writer to finish: it saves what it has as .ts. */
        fun stop(run: RecordingRun) { run.stopping = true }
    }
}
