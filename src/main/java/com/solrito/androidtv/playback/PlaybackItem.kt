/*
 * A single playable entry; its title falls back from media name to campaign name to playback URL.
 */
package com.solrito.androidtv.playback

data class PlaybackItem(
    val rawUrl: String,
    val playbackUrl: String,
    val mediaName: String,
    val campaignName: String,
) {
    val title: String get() = mediaName.ifBlank { campaignName.ifBlank { playbackUrl } }
}
