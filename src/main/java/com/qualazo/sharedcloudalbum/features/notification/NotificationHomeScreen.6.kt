package com.qualazo.sharedcloudalbum.features.notification

import com.qualazo.sharedcloudalbum.core.ApiNotice
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

// Helpers that turn a notice into its label, its message and a short local timestamp.

private fun noticeLabel(notice: ApiNotice): String = when (notice.type) {
    "join_requested" -> "加入申请"
    "join_result" -> "申请结果"
    "upload_permission_requested" -> "上传申请"
    "upload_permission_result" -> "权限结果"
    "member_kicked" -> "成员变更"
    "album_removed" -> "相册通知"
    else -> "系统通知"
}

private fun noticeMessage(notice: ApiNotice): String {
    val album = notice.albumName.ifEmpty { "相册" }
    val actor = notice.operatorName.ifEmpty { "管理员" }
    return when (notice.type) {
        "join_requested" -> "${notice.operatorName.ifEmpty { "有人" }} 申请加入相册「$album」"
        "join_result" -> {
            // Any resultStatus other than "approved", including empty, reads as a rejection.
            val verb = if (notice.resultStatus == "approved") " 已通过你加入「" else " 已拒绝你加入「"
            "$actor$verb${album}」的申请"
        }
        "upload_permission_requested" -> "$actor 申请相册「$album」的上传权限"
        "upload_permission_result" -> {
            val verb = if (notice.resultStatus == "approved") " 已通过你在「" else " 已拒绝你在「"
            "$actor$verb${album}」的上传权限申请"
        }
        "member_kicked" -> "$actor 将你移出了相册「$album」"
        "album_removed" -> "相册「$album」已被 $actor 删除"
        else -> "$album：${notice.type}"
    }
}

// createdAt is in epoch seconds.
private fun formattedTime(createdAt: Int): String {
    // Multiplying by 1000L widens to Long first, because epoch seconds overflow Int once scaled to
    // milliseconds: 1,700,000,000 × 1000 is far beyond 2,147,483,647.
    val date = Date(createdAt * 1000L)
    val todayCal = Calendar.getInstance()
    val noticeCal = Calendar.getInstance().apply { time = date }
    val isToday = todayCal.get(Calendar.YEAR) == noticeCal.get(Calendar.YEAR) &&
            todayCal.get(Calendar.DAY_OF_YEAR) == noticeCal.get(Calendar.DAY_OF_YEAR)
    return if (isToday) {
        SimpleDateFormat("HH:mm", Locale.US).format(date)
    } else {
        // This shifts todayCal itself back one day, which is fine because it is not read again.
        // Comparing YEAR as well handles Jan 1, where yesterday is Dec 31 of the prior year.
        val yesterdayCal = todayCal.apply { add(Calendar.DAY_OF_YEAR, -1) }
        val isYesterday = yesterdayCal.get(Calendar.YEAR) == noticeCal.get(Calendar.YEAR) &&
                yesterdayCal.get(Calendar.DAY_OF_YEAR) == noticeCal.get(Calendar.DAY_OF_YEAR)
        if (isYesterday) "昨天 " + SimpleDateFormat("HH:mm", Locale.US).format(date)
        else SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date)
    }
}
