/*
 * Keeps all accounts as one snapshot in a single file in the no-backup directory, sealed with an
 * AES key held in the Android keystore. Every public call reloads the whole snapshot, changes it,
 * and writes it back atomically under the instance lock, so concurrent changes cannot drop each
 * other's updates.
 */
package com.cyterix.easyplayer

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.AtomicFile
import java.io.File
import java.security.KeyStore
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey

internal class AccountStore(context: Context) {
    private val file = AtomicFile(File(context.noBackupFilesDir, "nnplayer-accounts.v1"))

    /**
     * Creates a 256-bit AES/GCM key on first use and returns the stored key after that. Randomized
     * encryption is required, so the keystore, not the caller, picks each encryption IV.
     */
    private fun key(): SecretKey {
        val ks = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        val alias = "nnplayer_accounts_v1"
        if (ks.containsAlias(alias)) return ks.getKey(alias, null) as SecretKey
        return KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES,
            "AndroidKeyStore",
        ).apply {
            init(
                KeyGenParameterSpec.Builder(
                    alias,
                    KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
                )
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setKeySize(256)
                    .setRandomizedEncryptionRequired(true)
                    .setUserAuthenticationRequired(false)
                    .build(),
            )
        }.generateKey()
    }

    @Synchronized
    fun load(): AccountSnapshot =
        if (file.baseFile.exists() || File("${file.baseFile.path}.bak").exists())
            AccountCodec.decode(AccountCodec.open(file.readFully(), key()))
        else AccountSnapshot()

    /**
     * Only the synchronized methods call this, and they hold the lock across both the load and the
     * write. On any failure, failWrite drops the partial write so the old file stays, and the
     * exception propagates.
     */
    private fun save(s: AccountSnapshot): AccountSnapshot {
        val sealed = AccountCodec.seal(AccountCodec.encode(s), key())
        val out = file.startWrite()
        try {
            out.write(sealed); file.finishWrite(out)
        } catch (e: Exception) {
            file.failWrite(out); throw e
        }
        return s
    }

    @Synchronized
    fun upsert(a: Account) = save(AccountCodec.upsert(load(), a))

    @Synchronized
    fun rename(id: String, label: String): AccountSnapshot {
        // The check runs on the untrimmed label. An unknown id leaves every entry unchanged, but
        // the file is still rewritten.
        require(label.isNotBlank() && label.length <= 100)
        val s = load()
        return save(
            s.copy(
                entries = s.entries.map { if (it.id == id) it.copy(label = label.trim()) else it },
            ),
        )
    }

    @Synchronized
    fun remove(id: String) = save(AccountCodec.remove(load(), id))

    // Keeps the saved entries and clears the second snapshot field.
    @Synchronized
    fun signOut() = load().let { save(it.copy(it.entries, null)) }
}
