@file:JvmName("TrailerLinkKt")

package com.cyterix.easyplayer

import android.content.Intent
import android.net.Uri

fun NNActivity.openTrailer(url: String) {
    val safe = TrailerLink.youtube(url) ?: return
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(safe))
    runCatching { startActivity(intent) }.onFailure {
        message("Install YouTube or a browser to watch trailers.")
    }
}
