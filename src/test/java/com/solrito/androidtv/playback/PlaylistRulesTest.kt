/*
 * Checks the playlist rules without a screen. It covers how an API response becomes PlaybackItems
 * and how PlaybackQueueManager answers new playlists while an item plays, holding a change until
 * the next advance.
 */
package com.solrito.androidtv.playback

import com.solrito.androidtv.data.model.ApiPlaylistItem
import com.solrito.androidtv.data.model.ApiPlaylistResponse
import com.solrito.androidtv.data.model.ApiScheduleGroup
import com.solrito.androidtv.data.model.toPlaybackItems
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class PlaylistRulesTest {
    /**
     * Gives each URL a distinct item; the queue test only compares items, so the other fields just
     * need to stay fixed.
     */
    private fun item(url: String) = PlaybackItem(url, "$url-720", "", "")

    @Test
    fun `playlist items come before schedule items, blank urls are dropped and each plays its 720p variant`() {
        // The playlist items are a padded URL with query and fragment, a null URL and a blank one.
        // The schedule holds a URL already under 720p_files and a bare file name.
        val response = ApiPlaylistResponse(
            items = listOf(ApiPlaylistItem(" https://m.example/a/b.mp4?x=1#t ", " Name "), ApiPlaylistItem(null), ApiPlaylistItem("  ")),
            schedules = listOf(ApiScheduleGroup(listOf(ApiPlaylistItem("https://m.example/720p_files/c.mp4"), ApiPlaylistItem("plain.mp4")))),
        )
        val items = response.toPlaybackItems()
        // URLs are trimmed, null and blank ones dropped, and playlist items come before schedule
        // items.
        assertEquals(
            listOf("https://m.example/a/b.mp4?x=1#t", "https://m.example/720p_files/c.mp4", "plain.mp4"),
            items.map { it.rawUrl },
        )
        // "720p_files/" goes before the last path segment, keeping query and fragment: a/b.mp4
        // becomes a/720p_files/b.mp4. A URL already under 720p_files and one with no directory
        // stay as they are.
        assertEquals(
            listOf("https://m.example/a/720p_files/b.mp4?x=1#t", "https://m.example/720p_files/c.mp4", "plain.mp4"),
            items.map { it.playbackUrl },
        )
        // The title is the trimmed name, or the URL when there is none.
        assertEquals(listOf("Name", "https://m.example/720p_files/c.mp4"), items.take(2).map { it.title })
    }

    @Test
    fun `the queue starts, holds a changed playlist until the next item, drops it when the playing one comes back, and loops`() {
        val queue = PlaybackQueueManager()
        val (a, b, c) = listOf(item("a"), item("b"), item("c"))
        assertEquals(QueueUpdate.Empty, queue.updateQueue(emptyList()))
        assertEquals(QueueUpdate.Start(a), queue.updateQueue(listOf(a, b)))
        // A change of mediaName alone is not a change of queue.
        assertEquals(QueueUpdate.Unchanged, queue.updateQueue(listOf(a.copy(mediaName = "renamed"), b)))
        assertEquals(b, queue.advance())
        assertEquals(a, queue.advance())
        // While a plays, [c] is held as Pending.
        assertEquals(QueueUpdate.Pending, queue.updateQueue(listOf(c)))
        // Sending the list already playing drops the held one, so the next advance still gives b.
        assertEquals(QueueUpdate.Unchanged, queue.updateQueue(listOf(a, b)))
        assertEquals(b, queue.advance())
        assertEquals(QueueUpdate.Pending, queue.updateQueue(listOf(c)))
        // A held list leaves the current item playing until advance switches to it.
        assertEquals(b, queue.currentItem())
        assertEquals(c, queue.advance())
        assertEquals(QueueUpdate.Pending, queue.updateQueue(emptyList()))
        // The held empty list is dropped when [c] returns, and c then loops to itself.
        assertEquals(QueueUpdate.Unchanged, queue.updateQueue(listOf(c)))
        assertEquals(c, queue.advance())
        assertEquals(QueueUpdate.Pending, queue.updateQueue(emptyList()))
        // Once an empty list takes effect, nothing is left to play.
        assertNull(queue.advance())
        assertNull(queue.currentItem())
    }
}
