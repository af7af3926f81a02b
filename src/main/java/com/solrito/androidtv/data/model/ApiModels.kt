/*
 * Turns a playlist response into playback items. Top-level items come first, then each schedule's
 * items in order. Entries whose URL is null or blank after trimming are dropped, and each
 * remaining entry keeps its trimmed URL plus a 720p variant URL.
 */
package com.solrito.androidtv.data.model

import com.solrito.androidtv.playback.PlaybackItem

fun ApiPlaylistResponse.toPlaybackItems(): List<PlaybackItem> {
    val items = mutableListOf<ApiPlaylistItem>()
    items += this.items
    this.schedules.forEach { schedule -> items += schedule.items }
    return items
        .mapNotNull { item ->
            val originalUrl = item.url.orEmpty().trim()
            if (originalUrl.isBlank()) {
                null
            } else {
                PlaybackItem(
                    rawUrl = originalUrl,
                    playbackUrl = build720pVariantUrl(originalUrl),
                    mediaName = item.mediaName.orEmpty().trim(),
                    campaignName = item.campaignName.orEmpty().trim(),
                )
            }
        }
}

// Puts a "720p_files/" folder in front of the file name, keeping any query or fragment.
private fun build720pVariantUrl(url: String): String {
    // Cuts at whichever of '?' or '#' comes first, so a/b.mp4?x=1#t splits into base a/b.mp4 and
    // suffix ?x=1#t.
    val queryOrFragmentStart = listOf(
        url.indexOf('?'),
        url.indexOf('#'),
    ).filter { it >= 0 }.minOrNull() ?: -1

    val base = if (queryOrFragmentStart >= 0) url.substring(0, queryOrFragmentStart) else url
    val suffix = if (queryOrFragmentStart >= 0) url.substring(queryOrFragmentStart) else ""
    val lastSlash = base.lastIndexOf('/')

    // Without a slash there is no folder to insert into, so the URL comes back unchanged.
    if (lastSlash < 0) {
        return url
    }

    val folder = base.substring(0, lastSlash + 1)
    val filename = base.substring(lastSlash + 1)

    // A trailing slash leaves no file name, and a path already under 720p_files/ is not nested
    // again.
    if (filename.isBlank() || folder.endsWith("720p_files/")) {
        return url
    }

    return "${folder}720p_files/$filename$suffix"
}
