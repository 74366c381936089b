/*
 * Loads poster and logo images off the main thread. Each image is decoded down to a bucketed size
 * (ArtworkSizing) and kept in a small memory cache; the result is set on the main thread only if
 * the view still wants that URL, which callers mark through the view's tag.
 */
package com.cyterix.easyplayer

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.util.LruCache
import android.widget.ImageView
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

class ArtworkLoader {
    private val cache = object : LruCache<String, Bitmap>(24 * 1024 * 1024) {
        override fun sizeOf(key: String, value: Bitmap) = value.byteCount
    }
    private val loaders = Executors.newFixedThreadPool(3)
    private val main = Handler(Looper.getMainLooper())

    fun load(view: ImageView, url: String) {
        if (!url.startsWith("http://") && !url.startsWith("https://")) return
        view.tag = url
        val target = ArtworkSizing.target(maxOf(view.layoutParams?.width ?: 0, view.layoutParams?.height ?: 0, view.width, view.height))
        val key = "$target|$url"
        cache.get(key)?.let { view.setImageBitmap(it); return }
        loaders.execute {
            val bitmap = runCatching { fetch(url, target) }.getOrNull() ?: return@execute
            cache.put(key, bitmap)
            main.post { if (view.tag == url) view.setImageBitmap(bitmap) }
        }
    }

    private fun fetch(url: String, target: Int): Bitmap? {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.connectTimeout = 10_000
        connection.readTimeout = 20_000
        val bytes = try { connection.inputStream.use { it.readBytes() } } finally { connection.disconnect() }
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        val options = BitmapFactory.Options().apply { inSampleSize = ArtworkSizing.sample(bounds.outWidth, bounds.outHeight, target) }
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
    }

    fun clearCache() = cache.evictAll()
}
