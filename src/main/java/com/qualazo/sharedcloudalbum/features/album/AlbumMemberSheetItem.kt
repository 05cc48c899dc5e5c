/*
 * Renders one row of the album member sheet with an avatar, a one-line name label, and either a
 * spinner or the member's role. The row reads its member by index from a shared list and, when
 * tapped by a manager, writes this member's details into other shared states that seed a member
 * editor. All of these states are passed in from outside, and a shared busy user ID both disables
 * taps and picks which row shows the spinner.
 */
package com.qualazo.sharedcloudalbum.features.album

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.qualazo.sharedcloudalbum.core.ApiMember
import com.qualazo.sharedcloudalbum.core.SessionStore
import com.qualazo.sharedcloudalbum.designsystem.CloudAlbumAvatar
import com.qualazo.sharedcloudalbum.designsystem.CloudAlbumColor
import com.qualazo.sharedcloudalbum.designsystem.CloudAlbumFont
import com.qualazo.sharedcloudalbum.designsystem.CloudAlbumRadius
import com.qualazo.sharedcloudalbum.designsystem.CloudAlbumSpacing
import com.qualazo.sharedcloudalbum.designsystem.plainClickable

/**
 * Keeps the sheet's shared states as fields so that one instance can draw any row; it only reads
 * members and updatingUserID and only writes the selection and editor fields.
 */
internal class AlbumMemberSheetItem(
    private val canManage: Boolean,
    private val session: SessionStore,
    private val members: MutableState<List<ApiMember>>,
    private val updatingUserID: MutableState<Int?>,
    private val showSelfEditNotice: MutableState<Boolean>,
    private val activeMember: MutableState<ApiMember?>,
    private val memberEditor: MutableState<String>,
    private val selectedRole: MutableState<String>,
    private val memberRemark: MutableState<String>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // The index must be valid for the current members list, otherwise this throws
        // IndexOutOfBoundsException.
        val member = members.value[index]
        // Taps work only for managers and only while updatingUserID is null, so no second edit can
        // start while a member update is running. The handler is remembered per member and
        // session, so it is rebuilt when either changes.
        Row(
            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(CloudAlbumRadius.card)).background(CloudAlbumColor.surface).plainClickable(canManage && updatingUserID.value == null, remember(member, session) {
                {
                    // Tapping yourself only shows a notice; the owner cannot be edited.
                    if (member.userId == session.displayUserId) {
                        showSelfEditNotice.value = true
                    } else if (member.role != "owner") {
                        activeMember.value = member
                        // Editor text is cleared and role and remark are copied, so tapping a
                        // member with role "admin" starts with selectedRole "admin".
                        memberEditor.value = ""
                        selectedRole.value = member.role
                        memberRemark.value = member.managerRemark
                    }
                }
            }).padding(CloudAlbumSpacing.md),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(CloudAlbumSpacing.sm)
        ) {
            CloudAlbumAvatar(member.headImg, 42.dp, memberInitial(member))
            Text(memberDisplayLabel(member), modifier = Modifier.weight(1f), color = CloudAlbumColor.textPrimary, maxLines = 1, style = CloudAlbumFont.bodyStrong)
            // Only the row whose userId equals updatingUserID shows the spinner; other rows keep
            // their role label, although their taps are still disabled.
            if (updatingUserID.value == member.userId) {
                CircularProgressIndicator(modifier = Modifier.size(20.dp), color = CloudAlbumColor.textPrimary)
            } else {
                RoleLabel(member.role)
            }
        }
    }
}
