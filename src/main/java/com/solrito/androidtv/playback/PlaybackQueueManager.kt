/*
 * Keeps the playing queue plus one waiting replacement, so a new playlist only takes effect on the
 * next advance instead of cutting off the current item. updateQueue compares a signature built
 * from playback URLs to decide whether an incoming list differs. advance swaps in the waiting
 * queue first and restarts at index 0; otherwise it loops through the active queue.
 */
package com.solrito.androidtv.playback

class PlaybackQueueManager {
    private var activeQueue: List<PlaybackItem> = emptyList()
    /**
     * null means nothing is waiting; an empty list means the next advance empties the queue and
     * returns null.
     */
    private var pendingQueue: List<PlaybackItem>? = null
    private var queueSignature = ""
    private var currentIndex = -1

    fun updateQueue(queue: List<PlaybackItem>): QueueUpdate {
        // An empty list does not stop what is playing: it waits as pending, and the next advance
        // clears the queue.
        if (queue.isEmpty()) {
            pendingQueue = emptyList()
            return if (activeQueue.isEmpty()) {
                currentIndex = -1
                QueueUpdate.Empty
            } else {
                QueueUpdate.Pending
            }
        }

        // Order counts: [a, b] and [b, a] give different signatures, so a reorder is held as
        // pending.
        val nextSignature = buildSignature(queue)
        return if (activeQueue.isEmpty()) {
            activeQueue = queue
            queueSignature = nextSignature
            currentIndex = 0
            pendingQueue = null
            QueueUpdate.Start(queue.first())
        } else if (nextSignature != queueSignature) {
            pendingQueue = queue
            QueueUpdate.Pending
        } else {
            // The playing queue is back, so a queue still pending from an earlier update is dropped.
            pendingQueue = null
            QueueUpdate.Unchanged
        }
    }

    fun currentItem(): PlaybackItem? = if (currentIndex in activeQueue.indices) activeQueue[currentIndex] else null

    fun advance(): PlaybackItem? {
        pendingQueue?.let {
            activeQueue = it
            pendingQueue = null
            queueSignature = buildSignature(activeQueue)
            currentIndex = if (activeQueue.isEmpty()) -1 else 0
            return currentItem()
        }
        if (activeQueue.isEmpty()) {
            currentIndex = -1
            return null
        }
        // Wraps to the start after the last item, so index 2 in a three-item queue goes back to 0.
        currentIndex = if (currentIndex + 1 < activeQueue.size) currentIndex + 1 else 0
        return activeQueue[currentIndex]
    }

    fun clear() {
        activeQueue = emptyList()
        pendingQueue = null
        queueSignature = ""
        currentIndex = -1
    }

    private fun buildSignature(queue: List<PlaybackItem>): String =
        queue.joinToString(separator = "|") { it.playbackUrl }
}
