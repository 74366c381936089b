/*
 * Stand-in for androidx.core.content.FileProvider: a ContentProvider that serves the app's own
 * files read-only under content://<authority>/<root>/<path>, with the roots cache (cacheDir),
 * files (filesDir), external_files and external_cache. getUriForFile maps a file inside one of
 * those folders to such a URI (and refuses any other file); openFile, getType and query resolve it
 * back. The FILE_PROVIDER_PATHS meta-data XML is not read: the four roots are fixed.
 */
package androidx.core.content

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import java.io.File
import java.io.FileNotFoundException

/**
 * Unlike the androidx FileProvider, whose attachInfo throws when the provider is exported or does
 * not grant URI permissions, this stub keeps ContentProvider's attachInfo and checks neither.
 */
open class FileProvider : ContentProvider() {

    override fun onCreate() = true

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        // Only "r" is accepted here, whereas the library's openFile also opens files for writing
        // with modes such as "w" and "rw".
        if (mode != "r") throw SecurityException("Only read access is offered: $mode")
        val file = fileFor(requireContext(), uri)
        if (!file.isFile) throw FileNotFoundException(uri.toString())
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    override fun getType(uri: Uri): String {
        val extension = uri.lastPathSegment?.substringAfterLast('.', "")?.lowercase().orEmpty()
        return when (extension) {
            "apk" -> "application/vnd.android.package-archive"
            else -> MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension) ?: "application/octet-stream"
        }
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        val file = fileFor(requireContext(), uri)
        val columns = projection ?: arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)
        val known = columns.filter { it == OpenableColumns.DISPLAY_NAME || it == OpenableColumns.SIZE }
        return MatrixCursor(known.toTypedArray(), 1).apply {
            addRow(known.map { if (it == OpenableColumns.DISPLAY_NAME) file.name else file.length() })
        }
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? = throw UnsupportedOperationException("No external inserts")
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int =
        throw UnsupportedOperationException("No external updates")
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int =
        if (fileFor(requireContext(), uri).delete()) 1 else 0

    companion object {
        private fun roots(context: Context): List<Pair<String, File?>> = listOf(
            "cache" to context.cacheDir,
            "files" to context.filesDir,
            "external_files" to context.getExternalFilesDir(null),
            "external_cache" to context.externalCacheDir
        )

        @JvmStatic
        fun getUriForFile(context: Context, authority: String, file: File): Uri {
            val path = file.canonicalFile
            for ((name, dir) in roots(context)) {
                val root = dir?.canonicalFile ?: continue
                if (path.path.startsWith(root.path + File.separator)) {
                    return Uri.Builder().scheme("content").authority(authority)
                        .appendPath(name)
                        .apply { path.relativeTo(root).invariantSeparatorsPath.split('/').forEach { appendPath(it) } }
                        .build()
                }
            }
            throw IllegalArgumentException("Failed to find configured root that contains $path")
        }

        private fun fileFor(context: Context, uri: Uri): File {
            val segments = uri.pathSegments
            val root = roots(context).firstOrNull { it.first == segments.firstOrNull() }?.second?.canonicalFile
                ?: throw FileNotFoundException("Unknown root in $uri")
            val file = File(root, segments.drop(1).joinToString(File.separator)).canonicalFile
            if (!file.path.startsWith(root.path + File.separator)) throw SecurityException("Outside of $root: $uri")
            return file
        }
    }
}
