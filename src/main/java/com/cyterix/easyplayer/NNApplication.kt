/*
 * Runs the integrity check before Application startup, then installs error logging.
 */
package com.cyterix.easyplayer

import android.app.Application
import com.fenvevel.integrity.IntegrityGuard

class NNApplication : Application() {
    override fun onCreate() {
        IntegrityGuard.enforceVerified()
        super.onCreate()
        ErrorLog.install(this)
    }
}
