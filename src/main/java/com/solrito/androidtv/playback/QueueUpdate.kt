/*
 * Result of PlaybackQueueManager.updateQueue; only Start carries the item to begin playing now.
 */
package com.solrito.androidtv.playback

sealed interface QueueUpdate {
    data object Empty : QueueUpdate
    data object Pending : QueueUpdate
    data object Unchanged : QueueUpdate
    data class Start(val item: PlaybackItem) : QueueUpdate
}
