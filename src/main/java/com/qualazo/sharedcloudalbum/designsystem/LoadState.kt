package com.qualazo.sharedcloudalbum.designsystem

/** The state of one screen's load: not started, running, done with a value, or failed with a message. */
sealed interface LoadState<out T> {
    data object Idle : LoadState<Nothing>
    data object Loading : LoadState<Nothing>
    data class Loaded<T>(val value: T) : LoadState<T>
    data class Failed(val message: String) : LoadState<Nothing>
}
