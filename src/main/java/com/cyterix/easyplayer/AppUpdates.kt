/*
 * Checks a remote JSON config for a newer build of the running app, offers it in a dialog,
 * downloads the package in the background, verifies it and hands it to the Android installer. Both
 * acceptConfig and check store the parsed release and the time it was fetched. offerOnHome reuses
 * that stored release only while the home screen has focus and the fetch is under five minutes
 * old. runTask serializes all background work through the busy flag, so no check or download
 * starts while another task runs. The dialog and offeredRelease fields track what is on screen, so
 * a changed config can replace a stale offer.
 */
package com.cyterix.easyplayer

import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import androidx.core.content.FileProvider
import java.io.File
import org.json.JSONObject

internal class AppUpdates(private val app: NNActivity) {
    /**
     * announced remembers the last release shown, so an optional release is offered automatically
     * only once; offeredRelease is cleared as soon as the user chooses to download.
     */
    private var busy = false; private var announced: AppRelease? = null
    private var lastRelease: AppRelease? = null; private var checkedAt = 0L
    private var offeredRelease: AppRelease? = null; private var dialog: Dialog? = null

    fun acceptConfig(config: JSONObject) {
        lastRelease = AppRelease.fromConfig(config); checkedAt = SystemClock.elapsedRealtime()
        val activeDialog = offeredRelease
        // If an offer dialog is showing and the newly parsed release differs from the one it shows
        // (a now-null release counts), the old dialog is replaced. The new release is offered at
        // once if it is newer than the installed build, bypassing offerOnHome's screen and repeat
        // checks.
        if (activeDialog != null && dialog?.isShowing == true && activeDialog != lastRelease) {
            dialog?.dismiss(); offeredRelease = null
            val release = lastRelease
            if (!busy && release != null && release.build > installedBuild()) offer(release)
            return
        }
        offerOnHome()
    }

    fun offerOnHome() {
        val release = lastRelease ?: return
        val recentPresentation = app.screen == "home" && app.hasWindowFocus() &&
            !app.isFinishing && !app.isDestroyed && SystemClock.elapsedRealtime() - checkedAt <= 5 * 60_000L
        if (!recentPresentation || busy || dialog?.isShowing == true ||
            (!release.required && release == announced) || release.build <= installedBuild()) return
        offer(release)
    }

    fun check(configUrl: String) = runTask("Checking for updates…", {
        app.net.json(configUrl)
    }) { result ->
        if (result.isSuccess) {
            val config = result.getOrThrow()
            lastRelease = AppRelease.fromConfig(config)
            checkedAt = SystemClock.elapsedRealtime()
            val release = lastRelease
            when {
                release != null && release.build > installedBuild() -> offer(release)
                // A null release while the app_update key holds a value means
                // AppRelease.fromConfig produced no release from that entry.
                release == null && !config.isNull("app_update") ->
                    app.message("The panel update settings are incomplete.")
                else -> app.message("No updates available.")
            }
        } else app.message("Could not check for updates. Try again.")
    }

    /**
     * A required release gets a non-cancelable dialog whose second button finishes the activity;
     * an optional one gets a dismissible dialog with a Later button that has no action.
     */
    private fun offer(release: AppRelease) {
        announced = release; offeredRelease = release
        dialog = app.showAppDialog(
            if (release.required) "App update required" else "App update available",
            "Build ${release.build} is ready to download.",
            "Download and install", { download(release) },
            if (release.required) "Exit" else "Later", if (release.required) ({ app.finish() }) else null,
            cancelable = !release.required, icon = "refresh"
        )
    }

    private fun download(release: AppRelease) {
        offeredRelease = null
        // From API 26, installing needs the user's permission for this app; without it the user is
        // sent to settings and must start Check for updates again, since nothing resumes the
        // download.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !app.packageManager.canRequestPackageInstalls()) {
            dialog = app.showAppDialog("Allow app updates",
                "Allow installs from this app in Android settings, then return to Check for updates.",
                "Open Android settings", {
                    try { app.startActivity(Intent(
                        android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:${app.packageName}")
                    )) }
                    catch (_: Throwable) { app.message("Open Android’s Install unknown apps settings and allow this app.") }
                }, "Back", icon = "settings")
            return
        }
        runTask("Downloading update…", { downloadApk(release) }) { result ->
            result.onSuccess { file ->
                try {
                    // The authority is the package name plus ".updates", which must match the
                    // authority of a FileProvider declared by the app.
                    val uri = FileProvider.getUriForFile(app, "${app.packageName}.updates", file)
                    app.startActivity(Intent(Intent.ACTION_VIEW)
                        .setDataAndType(uri, "application/vnd.android.package-archive")
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
                }
                catch (_: Throwable) { app.message("Android could not open the package installer.") }
            }.onFailure { app.message((it as? IllegalStateException)?.message ?: "Could not download the update. Try again.") }
        }
    }

    private fun downloadApk(release: AppRelease): File {
        val dir = File(app.cacheDir, "updates").also { it.mkdirs() }
        val tmp = File.createTempFile("update-", ".apk", dir)
        try {
            // Streams the body at release.url into the temp file; the second argument is 512 MiB
            // (512 × 1024 × 1024 = 536,870,912 bytes).
            ProviderTransport { "NNEasyPlayer update" }.read(
                release.url, 512L * 1024 * 1024
            ) { input -> tmp.outputStream().use { input.copyTo(it) } }
            val manager = app.packageManager
            val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES
                        else @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
            val info = manager.getPackageArchiveInfo(tmp.path, flags)
            val installed = manager.getPackageInfo(app.packageName, flags)
            // The downloaded package must be this app, at the announced build, newer than the installed one.
            if (info == null || info.packageName != app.packageName ||
                build(info) != release.build || release.build <= build(installed))
                throw IllegalStateException("The APK does not match the published app build.")
            // Only accept an update signed by the same certificates as the installed app.
            val expected = signers(installed)
            if (expected.isEmpty() || expected != signers(info))
                throw IllegalStateException("The APK was signed with a different key.")
            val apk = File(dir, "NNEasyPlayer-${release.build}.apk")
            // Any older file with the final name is deleted first; if the delete or the rename
            // fails, the update is rejected.
            if (!((!apk.exists() || apk.delete()) && tmp.renameTo(apk)))
                throw IllegalStateException("Could not save the update.")
            // Removes earlier saved update packages so that only the new one stays in the cache.
            dir.listFiles()?.filter { it != apk && it.name.startsWith("NNEasyPlayer-") }?.forEach { it.delete() }
            return apk
        } finally { tmp.delete() }
    }

    private fun installedBuild(): Long {
        val info = app.packageManager.getPackageInfo(app.packageName, 0)
        return build(info)
    }
    private fun build(info: PackageInfo): Long =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else @Suppress("DEPRECATION") info.versionCode.toLong()
    /**
     * Signers are compared as sets, so order does not matter; a null list becomes an empty set,
     * which downloadApk rejects for the installed app.
     */
    private fun signers(info: PackageInfo) =
        (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.signingInfo?.apkContentsSigners
         else @Suppress("DEPRECATION") info.signatures).orEmpty().toSet()
    /**
     * Returns without doing anything if another task is busy. work runs on app.workers and done
     * runs on the UI thread. busy is reset either way, but done is skipped, and the progress
     * dialog left, when the activity is finishing or destroyed.
     */
    private fun <T> runTask(title: String, work: () -> T, done: (Result<T>) -> Unit) {
        if (busy) return
        busy = true
        val progress = app.showAppDialog(title, "Please wait…", null, cancelable = false, progress = true, icon = "refresh")
        app.workers.execute {
            val result = runCatching(work)
            app.runOnUiThread {
                busy = false
                if (!app.isDestroyed && !app.isFinishing) { progress.dismiss(); done(result) }
            }
        }
    }
}
