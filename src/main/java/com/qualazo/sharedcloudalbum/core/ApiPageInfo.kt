package com.qualazo.sharedcloudalbum.core

/**
 * 分页信息。
 */
data class ApiPageInfo(
    val page: Int = 1,
    val size: Int = 20,
    val total: Int = 0,
    val hasMoreHint: Boolean? = null
) {
    /** 有服务端提示时以其为准，否则按 page * size < total 推算。 */
    val hasMore: Boolean get() = hasMoreHint ?: (page * size < total)
}
