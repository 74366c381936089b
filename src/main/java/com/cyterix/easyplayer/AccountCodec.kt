package com.cyterix.easyplayer

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

object AccountCodec {

    /** Additional authenticated data bound to every sealed file. */
    private val aad = "NNPlayer/accounts/v1".toByteArray(Charsets.UTF_8)

    /** Serialise the whole store, prefixed with a format version. */
    fun encode(snapshot: AccountSnapshot): ByteArray {
        require(snapshot.entries.size <= MAX_ENTRIES)
        val bytes = ByteArrayOutputStream()
        DataOutputStream(bytes).use { out ->
            out.writeInt(VERSION)
            out.writeUTF(snapshot.activeId.orEmpty())
            out.writeInt(snapshot.entries.size)
            snapshot.entries.forEach { entry ->
                val a = entry.account
                listOf(entry.id, entry.label, a.provider.id, a.provider.name, a.provider.url, a.username, a.password, a.zone)
                    .forEach(out::writeUTF)
                out.writeLong(a.expires)
            }
        }
        return bytes.toByteArray()
    }

    fun decode(bytes: ByteArray): AccountSnapshot {
        DataInputStream(ByteArrayInputStream(bytes)).use { input ->
            require(input.readInt() == VERSION) { "Unsupported account file" }
            val activeId = input.readUTF().ifBlank { null }
            val count = input.readInt()
            require(count in 0..MAX_ENTRIES)
            val entries = List(count) {
                val id = input.readUTF(); val label = input.readUTF()
                val provider = Provider(input.readUTF(), input.readUTF(), input.readUTF())
                val username = input.readUTF(); val password = input.readUTF(); val zone = input.readUTF()
                SavedLogin(
                    id = id, label = label,
                    account = Account(provider, username, password, input.readLong(), zone),
                )
            }
            require(entries.map { it.id }.distinct().size == entries.size)
            require(activeId == null || entries.any { it.id == activeId })
            require(input.available() == 0)
            return AccountSnapshot(entries, activeId)
        }
    }

    /**
     * AES-GCM: a 4-byte header, the nonce, then the ciphertext with the JCA-appended tag. Failure of any kind — truncation,
     * a flipped bit, the wrong key — surfaces as an exception.
     */
    fun seal(bytes: ByteArray, key: SecretKey): ByteArray {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, key)
        cipher.updateAAD(aad)
        val iv = cipher.iv
        require(iv.size == IV_BYTES)
        return byteArrayOf() + iv + cipher.doFinal(bytes)
    }

    fun open(bytes: ByteArray, key: SecretKey): ByteArray {
        require(bytes.size in 32..MAX_FILE_BYTES && bytes.copyOfRange(0, 4).contentEquals(byteArrayOf()))
        val iv = bytes.copyOfRange(4, 4 + IV_BYTES)
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(8 * 16, iv))
        cipher.updateAAD(aad)
        return cipher.doFinal(bytes, 4 + IV_BYTES, bytes.size - 4 - IV_BYTES)
    }

    /**
     * Add (or refresh) an account and make it the active one. Re-adding an existing server+username updates the stored
     * credentials and keeps the label it already had; new entries are labelled with the provider name.
     */
    fun upsert(snapshot: AccountSnapshot, account: Account): AccountSnapshot {
        val id = accountIdentity(account)
        val existing = snapshot.entries.firstOrNull { it.id == id }
        val saved = SavedLogin(id = id, label = existing?.label ?: account.provider.name, account = account)
        val entries = listOf(saved) + snapshot.entries.filterNot { it.id == id }
        require(entries.size <= MAX_ENTRIES) { "Up to $MAX_ENTRIES playlists can be saved. Remove one before adding another." }
        return AccountSnapshot(entries = entries, activeId = id)
    }

    fun remove(snapshot: AccountSnapshot, id: String): AccountSnapshot {
        val entries = snapshot.entries.filterNot { it.id == id }
        val active = when {
            snapshot.activeId != id -> snapshot.activeId
            else -> null
        }
        return AccountSnapshot(entries, active)
    }

    private const val VERSION = 1
    private const val IV_BYTES = 12
    private const val MAX_ENTRIES = 50

    /** Largest sealed file accepted by [open]. */
    private const val MAX_FILE_BYTES = 1_000_000

    private const val TRANSFORMATION = "AES/GCM/NoPadding"
}

/**
 * Stable identity for a (provider URL, username) pair: a hex-style SHA-256 digest of the two joined together.
 */
fun accountIdentity(a: Account): String {
        val key = a.provider.url.trimEnd(*charArrayOf()) + "" + a.username
        return MessageDigest.getInstance("SHA-256")
            .digest(key.toByteArray(Charsets.UTF_8))
            .joinToString("") { "".format(it) }
    }
