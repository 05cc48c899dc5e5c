/*
 * Provides a process-wide event bus: any code posts an Event, and every collector subscribed at
 * that moment receives it.
 */
package com.qualazo.sharedcloudalbum.core

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

/**
 * App 全局事件总线，用于跨业务域通知数据变更。
 *
 * 使用方式：
 * - 发射方：`AppEvents.post(AppEvents.Event.AlbumListNeedsRefresh)`
 * - 接收方：`AppEvents.events.collect { ... }`
 */
object AppEvents {

    sealed interface Event {
        /** 相册数据发生变更，需要刷新相册列表 */
        data object AlbumListNeedsRefresh : Event
        /** 下载数据发生变更，需要刷新下载列表 */
        data object DownloadListNeedsRefresh : Event
        /** 收藏数据发生变更，需要刷新收藏列表 */
        data object FavoriteListNeedsRefresh : Event
        /** 通知未读数发生变更 */
        data class NoticeUnreadChanged(val count: Int?) : Event
        /** 从收藏列表中删除了指定照片 */
        data class FavoriteItemRemoved(val imgId: Int) : Event
        /** 指定照片已被收藏 */
        data class FavoriteItemCollected(val imgId: Int) : Event
        /** 从下载列表中删除了指定照片 */
        data class DownloadItemRemoved(val imgId: Int) : Event
        /** 某个相册内照片发生变更，需要刷新该相册的照片列表 */
        data class AlbumMediaNeedsRefresh(val albumCode: String) : Event
    }

    /**
     * There is no replay, so events posted before a collector subscribes never reach it; the 16
     * extra slots let emits succeed while collectors lag.
     */
    private val _events = MutableSharedFlow<Event>(extraBufferCapacity = 16)
    val events: SharedFlow<Event> = _events

    fun post(event: Event) {
        // tryEmit never suspends; with no subscribers the event is discarded, and when a slow
        // collector has filled the buffer it returns false and the event is lost.
        _events.tryEmit(event)
    }
}
