/*
 * Runs a native integrity check when this provider is created and again whenever an activity
 * starts, failing hard if the check does not pass. onCreate calls v with a full check, then
 * records the context and timestamps that Watcher and enforceVerified rely on; until it succeeds,
 * enforceVerified throws. Watcher re-runs v on a background thread, limited by lastCheck and
 * lastFull, and busy keeps at most one such thread running. verifySignature is a separate helper
 * that checks a signature with a certificate whose public key must match cached bytes.
 */
package com.fenvevel.integrity;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.util.concurrent.atomic.AtomicBoolean;

public class IntegrityGuard extends ContentProvider {
    private static final AtomicBoolean busy = new AtomicBoolean();
    private static volatile Context verifiedContext;
    private static volatile long lastFull;
    private static volatile long lastCheck;

    @Override public boolean onCreate() {
        boolean ok = false;
        try {
            // Any exception from the native check is swallowed and leaves ok false, so a throw
            // counts as a failure and ends in the SecurityException below.
            ok = v(getContext(), true);
        } catch (Throwable t) {}
        if(!ok) throw new SecurityException(message(getContext()));
        // Set only after a passed check, so enforceVerified keeps throwing until onCreate has
        // succeeded.
        verifiedContext = getContext();
        // Both timestamps start now, so an activity start within 5 s skips re-checking and the
        // first full re-check waits 60 s.
        lastCheck = lastFull = SystemClock.elapsedRealtime();
        Context app = getContext().getApplicationContext();
        // Lifecycle callbacks need an Application; without one the provider fails instead of
        // running without the watcher.
        if(!(app instanceof Application)) throw new SecurityException("Application initialization unavailable");
        ((Application)app).registerActivityLifecycleCallbacks(new Watcher(app));
        Log.i("IntegrityShield", "Verified certificate, package and configured APK integrity.");
        return true;
    }

    private static String message(Context context) {
        try {
            // Looks up a string resource by name at runtime; if the lookup throws, the fixed
            // English text is returned.
            return context.getString(context.getResources().getIdentifier("g2e935c32afb1034ce48a3312", "string", context.getPackageName()));
        } catch (Throwable ignored) {
            return "App integrity check failed. Please reinstall from your trusted developer.";
        }
    }

    public static boolean verifySignature(byte[] certBytes, byte[] cachedPublicKey, byte[] data, byte[] signature, int format) {
        try {
            X509Certificate cert = (X509Certificate)CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(certBytes));
            // A certificate whose public key bytes differ from the cached bytes is rejected before
            // any signature work.
            if(!MessageDigest.isEqual(cert.getPublicKey().getEncoded(), cachedPublicKey)) return false;
            String algorithm;
            // Each format code selects one algorithm, for example 0x0201 gives SHA256withECDSA;
            // any other code returns false.
            switch(format) {
                case 0x0101:
                    algorithm = "SHA256withRSA/PSS";
                    break;
                case 0x0103:
                    algorithm = "SHA256withRSA";
                    break;
                case 0x0201:
                    algorithm = "SHA256withECDSA";
                    break;
                case 0x0301:
                    algorithm = "SHA256withDSA";
                    break;
                default:
                    return false;
            }
            Signature verifier = Signature.getInstance(algorithm);
            if(format == 0x0101) {
                // Only the PSS format sets explicit parameters: SHA-256 digest, MGF1 with SHA-256,
                // a 32-byte salt and trailer field 1.
                verifier.setParameter(new PSSParameterSpec(
                        "SHA-256", "MGF1", MGF1ParameterSpec.SHA256, 32, 1));
            }
            verifier.initVerify(cert.getPublicKey());
            verifier.update(data);
            return verifier.verify(signature);
        } catch (Exception ignored) {
            return false;
        }
    }

    public static void enforceVerified() {
        Context context = verifiedContext;
        if(context == null) throw new SecurityException("Application verification unavailable");
        try {
            // Runs a non-full check on the caller's thread; the SecurityException thrown here is
            // caught below and rethrown with the resource message.
            if(!v(context, false)) throw new SecurityException("Application verification failed");
        } catch (Throwable fault) {
            throw new SecurityException(message(context), fault);
        }
    }

    /**
     * The provider serves no data: queries and type lookups return null and every write throws.
     */
    @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String s, String[] a) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues values, String s, String[] a) {
        throw new UnsupportedOperationException();
    }

    /**
     * fullCheck is true from onCreate and when at least 60 s have passed since the last full
     * check, false otherwise.
     */
    private static native boolean v(Context context, boolean fullCheck);

    static { System.loadLibrary("g748ea4818dead703aef2d581"); }

    private static class Watcher implements Application.ActivityLifecycleCallbacks {
        private final Context context;

        Watcher(Context context) { this.context = context; }

        @Override public void onActivityCreated(Activity a, Bundle b) {}
        /**
         * Only activity starts trigger a re-check; the other callbacks do nothing.
         */
        @Override public void onActivityStarted(Activity a) { check(); }
        @Override public void onActivityResumed(Activity a) {}
        @Override public void onActivityPaused(Activity a) {}
        @Override public void onActivityStopped(Activity a) {}
        @Override public void onActivitySaveInstanceState(Activity a, Bundle b) {}
        @Override public void onActivityDestroyed(Activity a) {}

        // Re-verifies at most every 5 s, with a full check at most every 60 s.
        private void check() {
            // Skips if under 5 s since the last success or if another check holds busy. Example:
            // last check at 10000 ms, now 13000 ms, so nothing runs.
            if(SystemClock.elapsedRealtime() - lastCheck < 5000 || !busy.compareAndSet(false, true)) return;
            Thread thread = new Thread(new Runnable() {
                @Override public void run() {
                    try {
                        // Example: lastFull 0 and now 61000 ms gives a full check.
                        boolean full = SystemClock.elapsedRealtime() - lastFull >= 60000;
                        if(!v(context, full)) throw new SecurityException(message(context));
                        // Timestamps advance only on success, and busy is cleared in finally
                        // whatever the outcome.
                        lastCheck = SystemClock.elapsedRealtime();
                        if(full) lastFull = lastCheck;
                        Log.i("IntegrityShield", full
                                ? "Foreground integrity verified." : "Foreground identity verified.");
                    } catch (Throwable t) {
                        Log.e("IntegrityShield", "Foreground verification rejected.");
                        // System.exit follows in case the process is still running after
                        // killProcess.
                        android.os.Process.killProcess(android.os.Process.myPid());
                        System.exit(1);
                    } finally { busy.set(false); }
                }
            }, "verification");
            // As a daemon, the check thread does not keep the JVM alive.
            thread.setDaemon(true);
            try { thread.start(); } catch (Throwable t) {
                // Releasing busy lets a later activity start retry before the failure is thrown on
                // the caller's thread.
                busy.set(false);
                throw new SecurityException("Verification unavailable", t);
            }
        }
    }
}
