package com.cyterix.easyplayer

import android.app.Application


/**
 * Test side only: stands where NNApplication stands once IntegrityGuard.enforceVerified() has passed,
 * and does what NNApplication.onCreate does after it (ErrorLog.install) and nothing else. The check
 * itself stays in force: NNApplication is the manifest's application and nothing here calls it.
 */
class VerifiedApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // Android's runtime sets its own default handler before any app code runs; this JVM has none,
        // so a no-op one stands in for it and ErrorLog chains to it instead of ending the process.
        if (Thread.getDefaultUncaughtExceptionHandler() == null) Thread.setDefaultUncaughtExceptionHandler { _, _ -> }
        ErrorLog.install(this)
    }
}
