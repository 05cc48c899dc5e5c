/*
 * Builds the album sharing UI: a sheet where the user picks the join role, join and approval
 * switches, a deadline and a password, has the server create a share from them, then sends that
 * share as a WeChat mini-program card, a QR poster or a copied app link. A second sheet lists the
 * album's existing share links and lets each one be sent again, edited or deleted. Every piece of
 * screen state is a Compose MutableState created inside a composable and handed to top-level
 * helpers such as prepareNow, loadShares and savePoster, which write results back into those same
 * states. prepareNow uses a revision counter so only its newest request may publish a result. The
 * poster path downloads the cover and the QR image, draws both onto one bitmap and writes it to
 * MediaStore.
 */
package com.qualazo.sharedcloudalbum.features.album

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.qualazo.sharedcloudalbum.R
import com.qualazo.sharedcloudalbum.components.BottomPrimaryButtonBar
import com.qualazo.sharedcloudalbum.components.EmptyStateView
import com.qualazo.sharedcloudalbum.core.AlbumRole
import com.qualazo.sharedcloudalbum.core.ApiException
import com.qualazo.sharedcloudalbum.core.ApiShareListItem
import com.qualazo.sharedcloudalbum.core.ApiShareResult
import com.qualazo.sharedcloudalbum.core.AppConfig
import com.qualazo.sharedcloudalbum.core.CloudAlbumService
import com.qualazo.sharedcloudalbum.core.MediaDiskCache
import com.qualazo.sharedcloudalbum.core.QRShareService
import com.qualazo.sharedcloudalbum.core.SessionStore
import com.qualazo.sharedcloudalbum.core.WeChatAuthManager
import com.qualazo.sharedcloudalbum.core.apiMessage
import com.qualazo.sharedcloudalbum.designsystem.CloudAlbumColor
import com.qualazo.sharedcloudalbum.designsystem.CloudAlbumFont
import com.qualazo.sharedcloudalbum.designsystem.CloudAlbumRadius
import com.qualazo.sharedcloudalbum.designsystem.CloudAlbumRoute
import com.qualazo.sharedcloudalbum.designsystem.CloudAlbumSpacing
import com.qualazo.sharedcloudalbum.designsystem.CloudAlbumToast
import com.qualazo.sharedcloudalbum.designsystem.ErrorStateView
import com.qualazo.sharedcloudalbum.designsystem.LoadState
import com.qualazo.sharedcloudalbum.designsystem.LoadingStateView
import com.qualazo.sharedcloudalbum.designsystem.ToastState
import com.qualazo.sharedcloudalbum.designsystem.plainClickable
import com.qualazo.sharedcloudalbum.designsystem.rememberToastState
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * One day in milliseconds (24 × 60 × 60 × 1000). It turns the 7- and 30-day choices into absolute
 * deadlines, e.g. 7 days is 604,800,000 ms.
 */
private const val DAY_MILLIS = 86_400_000L

// The app link that opens the album with this share; also the card's web page.
internal fun albumShareLink(albumCode: String, albumName: String, albumType: Int, shareCode: String, password: String): String =
    "sharedcloudalbum://${CloudAlbumRoute.ALBUM_DETAIL}?albumCode=${Uri.encode(albumCode)}&name=${Uri.encode(albumName)}&type=$albumType" +
        "&share=${Uri.encode(shareCode)}&password=${Uri.encode(password)}"

/**
 * Server switches are strings: only "1" counts as on, so "0", "" or any other value reads as off.
 */
private fun String.switchOn(): Boolean = this == "1"
/**
 * Inverse of switchOn, so a Boolean goes out as "1" or "0" and reads back unchanged.
 */
private fun Boolean.switchValue(): String = if (this) "1" else "0"

/**
 * Cancels any running request, bumps the revision, clears the old error, sets isPreparing, then
 * calls shareAlbum with the current option values. The result, error and busy flag are written
 * only while the revision still matches. Example: two quick calls get revisions 1 and 2, so if
 * call 1 finishes late, its share and error are dropped.
 */
internal fun prepareNow(
    scope: CoroutineScope,
    prepareJob: MutableState<Job?>,
    prepareRevision: MutableIntState,
    session: SessionStore,
    albumCode: String,
    prepareError: MutableState<String?>,
    isPreparing: MutableState<Boolean>,
    hasDeadline: MutableState<Boolean>,
    deadlineMillis: MutableState<Long>,
    allowJoin: MutableState<Boolean>,
    needApprove: MutableState<Boolean>,
    preparedShare: MutableState<ApiShareResult?>,
    role: MutableState<InitialRole>,
    hasPassword: MutableState<Boolean>,
    isDirty: MutableState<Boolean>,
) {
    // A newer request replaces an older one; only the latest revision may write its result.
    prepareJob.value?.cancel()
    // Prefix increment, so this run's revision equals the counter's new value; the first call ever
    // gets 1.
    val revision = ++prepareRevision.intValue
    // Clearing the error before the launch removes an old failure message as soon as a retry
    // starts.
    prepareError.value = null
    isPreparing.value = true
    prepareJob.value = scope.launch {
        try {
            // The deadline goes out in seconds, or as null for a permanent share. Example:
            // 1,700,000,000,000 ms becomes 1,700,000,000.
            val share = CloudAlbumService.shareAlbum(
                session.token, albumCode,
                deadlineTime = if (hasDeadline.value) (deadlineMillis.value / 1000).toInt() else null,
                joinSwitch = allowJoin.value.switchValue(),
                approve = needApprove.value.switchValue(),
                role = role.value.apiValue,
                passwordSwitch = hasPassword.value.switchValue(),
            )
            // isDirty is cleared only here, after a successful call by the newest run. That is how
            // send knows the options on screen match the prepared share.
            if (revision == prepareRevision.intValue) {
                preparedShare.value = share
                isDirty.value = false
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so a replaced job ends as cancelled and does not show an
            // error message.
            throw e
        } catch (e: Exception) {
            if (revision == prepareRevision.intValue) prepareError.value = e.apiMessage("创建分享失败")
        } finally {
            // A cancelled older run skips this because the newer call already moved the revision,
            // so isPreparing stays true until the newer run finishes.
            if (revision == prepareRevision.intValue) isPreparing.value = false
        }
    }
}

/**
 * Reads the album's share list into state and reports its size through onCountChange. Errors
 * always show a toast. What the state shows on failure depends on whether a list was already
 * loaded.
 */
internal suspend fun loadShares(
    session: SessionStore,
    albumCode: String,
    onCountChange: (Int) -> Unit,
    toast: ToastState,
    state: MutableState<LoadState<List<ApiShareListItem>>>,
) {
    // Loading is set only when nothing is loaded yet, so a refresh keeps the current list on
    // screen rather than flashing a spinner.
    if (state.value !is LoadState.Loaded) state.value = LoadState.Loading
    try {
        val shares = CloudAlbumService.shareList(session.token, albumCode)
        state.value = LoadState.Loaded(shares)
        // The count is reported only after a successful read.
        onCountChange(shares.size)
    } catch (e: Exception) {
        // A list already on screen stays; a first load shows the error instead.
        if (state.value !is LoadState.Loaded) state.value = LoadState.Failed(e.apiMessage("加载失败"))
        toast.show(e.apiMessage("加载失败"))
    }
}

// WeChat refuses a mini-program card without a thumbnail, so an album without a cover uses the placeholder.
private suspend fun coverBitmap(context: Context, url: String): Bitmap = runCatching {
    // runCatching turns a download or decode exception into null. A null cache file or a failed
    // decode also falls through to the bundled placeholder. The "cover200" tag keeps this cache
    // entry apart from the poster's "qrcode" entry.
    MediaDiskCache.getOrDownloadImage(context, url, MediaDiskCache.key(null, url, "cover200"))?.let { BitmapFactory.decodeFile(it.path) }
}.getOrNull() ?: BitmapFactory.decodeResource(context.resources, R.drawable.cover_placeholder)

/**
 * Loads the cover thumbnail, then hands WeChat a mini-program card. The card has the album name as
 * title, a line whose wording depends on whether albumType is 1, the app link as the web page and
 * the mini-program path built from the same share code and password.
 */
internal fun shareToWechat(
    albumType: Int,
    albumCode: String,
    albumName: String,
    scope: CoroutineScope,
    coverImageUrl: String,
    context: Context,
    toast: ToastState,
    share: ApiShareListItem,
) {
    scope.launch {
        try {
            val thumbnail = coverBitmap(context, coverImageUrl)
            WeChatAuthManager.shareMiniProgram(
                context, albumName, "邀请你查看${if (albumType == 1) "相册集" else "相册"}「$albumName」",
                albumShareLink(albumCode, albumName, albumType, share.shareCode, share.password),
                AppConfig.wechatMiniProgramPath(albumCode, share.shareCode, share.password, albumType),
                thumbnail,
            )
        } catch (e: Exception) {
            // Shows the exception's own message, or a fixed fallback text when the message is
            // null.
            toast.show(e.message ?: "微信分享失败")
        }
    }
}

// A 750x1100 poster: the cover on top, the album name, then the QR image read from the QR URL.
internal suspend fun generateSharePoster(context: Context, link: String, albumName: String, coverBitmap: Bitmap): Bitmap = withContext(Dispatchers.IO) {
    // The QR URL is read through the disk cache keyed by the link itself. A missing file or failed
    // decode throws, so the poster sheet shows its error text instead of a poster without a code.
    val qr = MediaDiskCache.getOrDownloadImage(context, link, MediaDiskCache.key(null, link, "qrcode"))?.let { BitmapFactory.decodeFile(it.path) }
        ?: throw ApiException.Server("二维码加载失败")
    // ARGB_8888 gives full-colour pixels for the cover and QR images.
    val poster = Bitmap.createBitmap(750, 1100, Bitmap.Config.ARGB_8888)
    Canvas(poster).apply {
        drawColor(Color.WHITE)
        // A null source rect draws the whole cover, scaled into the top 750×500 band without
        // keeping its aspect ratio.
        drawBitmap(coverBitmap, null, Rect(0, 0, 750, 500), null)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 40f; color = Color.BLACK; textAlign = Paint.Align.CENTER; isFakeBoldText = true }
        // With centre alignment, x = 375 is the middle of the 750-pixel width. y is the text
        // baseline.
        drawText(albumName, 375f, 580f, paint)
        // The QR code fills a 300×300 square centred horizontally, since 225 + 300 = 525 and 750 −
        // 525 = 225.
        drawBitmap(qr, null, Rect(225, 630, 525, 930), null)
        // The same Paint is changed in place for the smaller grey caption, so this line must stay
        // after the album-name drawText.
        drawText("扫码查看相册", 375f, 1000f, paint.apply { textSize = 28f; color = Color.GRAY; isFakeBoldText = false })
    }
    poster
}

/**
 * Writes the current poster to the shared Pictures collection as a JPEG, then reports success or
 * the error text through onMessage. It returns at once when there is no poster yet or a save is
 * already running, which stops a double tap from saving twice.
 */
internal suspend fun savePoster(onMessage: (String) -> Unit, posterBitmap: MutableState<Bitmap?>, isSaving: MutableState<Boolean>, context: Context) {
    val poster = posterBitmap.value ?: return
    if (isSaving.value) return
    isSaving.value = true
    try {
        withContext(Dispatchers.IO) {
            val values = ContentValues().apply {
                put(MediaStore.Images.Media.DISPLAY_NAME, "album_share_${System.currentTimeMillis()}.jpg")
                put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
                // RELATIVE_PATH exists only from API 29. Older devices use MediaStore's default
                // location and need the storage permission that SharePosterSheet checks.
                if (Build.VERSION.SDK_INT >= 29) put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
            }
            // A null URI from insert becomes an error, so the user sees the save-failed message
            // rather than nothing.
            val uri = context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: throw ApiException.Server("保存失败")
            // JPEG quality 95. use closes the stream even when compress throws.
            context.contentResolver.openOutputStream(uri)!!.use { poster.compress(Bitmap.CompressFormat.JPEG, 95, it) }
        }
        // Success is reported only after the IO block returns, i.e. after the bytes are written.
        onMessage("已保存到相册")
    } catch (e: Exception) {
        onMessage(e.apiMessage("保存失败"))
    } finally {
        // The flag resets on every path so the save button leaves its busy label.
        isSaving.value = false
    }
}

@Composable
private fun OptionChip(text: String, selected: Boolean, onClick: () -> Unit) {
    Text(
        text,
        modifier = Modifier.clip(RoundedCornerShape(CloudAlbumRadius.control)).background(if (selected) CloudAlbumColor.primary else CloudAlbumColor.gray100)
            .plainClickable(onClick = onClick).padding(horizontal = CloudAlbumSpacing.md, vertical = CloudAlbumSpacing.xs),
        color = CloudAlbumColor.textPrimary,
        style = CloudAlbumFont.bodyMedium,
    )
}

@Composable
private fun OptionSwitch(title: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // Tapping anywhere on the row sends the negated value, and the Switch reports its own toggles
    // through the same onChange.
    Row(modifier = Modifier.fillMaxWidth().plainClickable { onChange(!checked) }, verticalAlignment = Alignment.CenterVertically) {
        Text(title, modifier = Modifier.weight(1f), color = CloudAlbumColor.textPrimary, style = CloudAlbumFont.bodyStrong)
        Switch(checked = checked, onCheckedChange = onChange)
    }
}

// Role, join, approval, deadline and password; every change goes through onChange.
@Composable
private fun ShareOptions(
    role: MutableState<InitialRole>,
    allowJoin: MutableState<Boolean>,
    needApprove: MutableState<Boolean>,
    hasDeadline: MutableState<Boolean>,
    deadlineMillis: MutableState<Long>,
    hasPassword: MutableState<Boolean>,
    onChange: () -> Unit,
) {
    // Every option edit goes through set, so the caller's onChange runs after each write.
    // AlbumShareSheet uses this to mark the prepared share as stale.
    fun <T> set(state: MutableState<T>, value: T) {
        state.value = value
        onChange()
    }
    Column(verticalArrangement = Arrangement.spacedBy(CloudAlbumSpacing.sm)) {
        Text("加入后的身份", color = CloudAlbumColor.settingsSectionLabel, style = CloudAlbumFont.settingsLabel)
        Row(horizontalArrangement = Arrangement.spacedBy(CloudAlbumSpacing.xs)) {
            // One chip per InitialRole entry; the chip whose entry equals role.value is drawn as
            // selected.
            InitialRole.entries.forEach { OptionChip(it.title, role.value == it) { set(role, it) } }
        }
        Text(role.value.hint, color = CloudAlbumColor.textSecondary, style = CloudAlbumFont.caption)
        OptionSwitch("允许加入", allowJoin.value) { set(allowJoin, it) }
        OptionSwitch("加入需审核", needApprove.value) { set(needApprove, it) }
        OptionSwitch("设置密码", hasPassword.value) { set(hasPassword, it) }
        Text(
            if (hasDeadline.value) "有效期至 " + SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date(deadlineMillis.value)) else "永久有效",
            color = CloudAlbumColor.settingsSectionLabel, style = CloudAlbumFont.settingsLabel,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(CloudAlbumSpacing.xs)) {
            // The permanent chip counts as selected whenever no deadline is set.
            OptionChip("永久", !hasDeadline.value) { set(hasDeadline, false) }
            listOf(7, 30).forEach { days ->
                OptionChip("${days}天", false) {
                    // The deadline is stored before set flips hasDeadline, so onChange fires with
                    // both values updated. Int × Long gives a Long, e.g. 30 days adds
                    // 2,592,000,000 ms without overflow.
                    deadlineMillis.value = System.currentTimeMillis() + days * DAY_MILLIS
                    set(hasDeadline, true)
                }
            }
        }
    }
}

/**
 * The main share sheet. It holds the option states and the prepared share, and it switches in
 * place to the links sheet or the poster sheet. Defaults are: join allowed, no approval, UPLOADER
 * role, no password and no deadline. isDirty starts true, so the first tap on any target creates a
 * share.
 */
@Composable
internal fun AlbumShareSheet(
    session: SessionStore,
    albumCode: String,
    albumName: String,
    albumType: Int,
    coverImageUrl: String,
    onChanged: () -> Unit,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val toast = rememberToastState()
    val prepareJob = remember { mutableStateOf<Job?>(null) }
    val prepareRevision = remember { mutableIntStateOf(0) }
    val prepareError = remember { mutableStateOf<String?>(null) }
    val isPreparing = remember { mutableStateOf(false) }
    val hasDeadline = remember { mutableStateOf(false) }
    // Seeded 7 days ahead so switching a deadline on always has a value to show and send.
    val deadlineMillis = remember { mutableStateOf(System.currentTimeMillis() + 7 * DAY_MILLIS) }
    val allowJoin = remember { mutableStateOf(true) }
    val needApprove = remember { mutableStateOf(false) }
    val preparedShare = remember { mutableStateOf<ApiShareResult?>(null) }
    val role = remember { mutableStateOf(InitialRole.UPLOADER) }
    val hasPassword = remember { mutableStateOf(false) }
    val isDirty = remember { mutableStateOf(true) }
    val showLinks = remember { mutableStateOf(false) }
    // A non-null code makes this composable render the poster sheet for that share in place of the
    // options.
    val posterShareCode = remember { mutableStateOf<String?>(null) }

    // The options are sent once per change; every target then uses the prepared share.
    fun send(target: ShareTarget) {
        if (isPreparing.value) return
        scope.launch {
            // A share is created when options changed since the last success or none exists yet.
            if (isDirty.value || preparedShare.value == null) {
                PrepareNowAction(scope, prepareJob, prepareRevision, session, albumCode, prepareError, isPreparing, hasDeadline, deadlineMillis, allowJoin, needApprove, preparedShare, role, hasPassword, isDirty)()
                // join waits for the prepare coroutine, including its finally block, before
                // reading the result.
                prepareJob.value?.join()
                // Still dirty means the request failed or was replaced, so no target is used with
                // an outdated share.
                if (isDirty.value) return@launch
                // onChanged runs only after a new share was actually created, not when an existing
                // one is reused.
                onChanged()
            }
            val share = preparedShare.value ?: return@launch
            when (target) {
                // The card is built from the prepared share's code, password and deadline plus the
                // current option values; the trailing 0 and 1 are passed as they stand.
                ShareTarget.WECHAT -> shareToWechat(
                    albumType, albumCode, albumName, scope, coverImageUrl, context, toast,
                    ApiShareListItem(share.shareCode, share.password, allowJoin.value.switchValue(), needApprove.value.switchValue(), role.value.apiValue, share.deadline, 0, 1),
                )
                // Setting the code triggers a recomposition that shows SharePosterSheet.
                ShareTarget.QRCODE -> posterShareCode.value = share.shareCode
                ShareTarget.COPY -> {
                    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    clipboard.setPrimaryClip(ClipData.newPlainText("相册分享链接", albumShareLink(albumCode, albumName, albumType, share.shareCode, share.password)))
                    toast.show("链接已复制")
                }
            }
        }
    }

    // Read before the branches so the poster check uses one snapshot of the state.
    val posterCode = posterShareCode.value
    // The links sheet takes precedence over the poster sheet. Each one replaces this sheet by
    // returning early, and its dismiss resets the flag or code, which brings the options back.
    if (showLinks.value) {
        AlbumShareLinksSheet(session, albumCode, albumName, albumType, coverImageUrl, onCountChange = {}, onMutated = onChanged, onDismiss = { showLinks.value = false })
        return
    }
    if (posterCode != null) {
        SharePosterSheet(session, albumCode, albumName, coverImageUrl, posterCode) { posterShareCode.value = null }
        return
    }
    BottomSheetContainer(onDismiss = onDismiss) {
        Column(
            modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = CloudAlbumSpacing.lg),
            verticalArrangement = Arrangement.spacedBy(CloudAlbumSpacing.md),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("分享${if (albumType == 1) "相册集" else "相册"}", modifier = Modifier.weight(1f), color = CloudAlbumColor.textPrimary, style = CloudAlbumFont.heading)
                Text("管理分享链接", modifier = Modifier.plainClickable { showLinks.value = true }, color = CloudAlbumColor.interactive, style = CloudAlbumFont.bodyStrong)
            }
            // Any option edit marks the prepared share stale, so the next target creates a new
            // one.
            ShareOptions(role, allowJoin, needApprove, hasDeadline, deadlineMillis, hasPassword) { isDirty.value = true }
            prepareError.value?.let { Text(it, color = CloudAlbumColor.danger, style = CloudAlbumFont.caption) }
            if (isPreparing.value) Text("正在生成分享…", color = CloudAlbumColor.textSecondary, style = CloudAlbumFont.caption)
            Row(modifier = Modifier.fillMaxWidth().padding(bottom = CloudAlbumSpacing.lg), horizontalArrangement = Arrangement.SpaceEvenly) {
                // Each triple pairs a share target with its icon and label, and a tap on the
                // column calls send with that target.
                listOf(Triple(ShareTarget.WECHAT, R.drawable.share_wechat, "微信好友"), Triple(ShareTarget.QRCODE, R.drawable.share_qrcode, "二维码海报"), Triple(ShareTarget.COPY, R.drawable.share_link, "复制链接")).forEach { (target, icon, label) ->
                    Column(modifier = Modifier.plainClickable { send(target) }, horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(CloudAlbumSpacing.xs)) {
                        Image(painterResource(icon), contentDescription = null, modifier = Modifier.size(48.dp))
                        Text(label, color = CloudAlbumColor.textPrimary, style = CloudAlbumFont.caption)
                    }
                }
            }
            CloudAlbumToast(toast.message)
        }
    }
}

@Composable
private fun SharePosterSheet(session: SessionStore, albumCode: String, albumName: String, coverImageUrl: String, shareCode: String, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val toast = rememberToastState()
    val posterBitmap = remember { mutableStateOf<Bitmap?>(null) }
    val isSaving = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // The permission result decides the save: if granted, it saves at once; if refused, it shows a
    // toast and writes nothing.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) scope.launch { savePosterAfterPermission(toast::show, posterBitmap, isSaving, context) } else toast.show("需要存储权限才能保存")
    }
    // Keyed on shareCode, so the QR URL and poster are fetched once per share code. Any failure
    // becomes the error text shown in place of the poster.
    LaunchedEffect(shareCode) {
        try {
            val qrUrl = QRShareService.generate(session.token, albumCode, shareCode)
            posterBitmap.value = sharePosterBitmap(context, qrUrl, albumName, coverBitmap(context, coverImageUrl))
        } catch (e: Exception) {
            error.value = e.apiMessage("海报生成失败")
        }
    }
    BottomSheetContainer(onDismiss = onDismiss) {
        Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(CloudAlbumSpacing.md)) {
            Text("二维码海报", color = CloudAlbumColor.textPrimary, style = CloudAlbumFont.heading)
            val poster = posterBitmap.value
            // Branch order: a finished poster wins, then an error, otherwise the loading view.
            when {
                // The aspect ratio 750/1100 matches the bitmap drawn by generateSharePoster, so
                // the preview is not stretched.
                poster != null -> Image(poster.asImageBitmap(), contentDescription = "分享海报", modifier = Modifier.fillMaxWidth(0.7f).aspectRatio(750f / 1100f))
                error.value != null -> Text(error.value.orEmpty(), color = CloudAlbumColor.danger, style = CloudAlbumFont.body)
                else -> LoadingStateView("海报生成中…")
            }
            CloudAlbumToast(toast.message)
            BottomPrimaryButtonBar(title = if (isSaving.value) "保存中…" else "保存到相册") {
                // Taps before the poster exists do nothing.
                if (posterBitmap.value == null) return@BottomPrimaryButtonBar
                // Below Android 10 the gallery needs the storage permission first.
                if (Build.VERSION.SDK_INT < 29 && ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    permission.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                } else {
                    scope.launch { savePosterAfterPermission(toast::show, posterBitmap, isSaving, context) }
                }
            }
        }
    }
}

/**
 * One card per existing share. createdAt and deadlineTime are seconds and are multiplied by 1000L
 * into milliseconds for Date, e.g. 1,700,000,000 becomes 1,700,000,000,000. A deadlineTime of zero
 * or less shows as permanent, and a non-empty password is shown as it is.
 */
@Composable
internal fun ShareLinkRow(share: ApiShareListItem, onShare: () -> Unit, onEdit: () -> Unit, onDelete: () -> Unit) {
    val format = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
    Column(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(CloudAlbumRadius.card)).background(CloudAlbumColor.surface).padding(CloudAlbumSpacing.md),
        verticalArrangement = Arrangement.spacedBy(CloudAlbumSpacing.xs),
    ) {
        // AlbumRole.label turns the numeric join role into its display text.
        Text("${AlbumRole.label(share.joinRole)} · ${if (share.password.isEmpty()) "无密码" else "密码 ${share.password}"}", color = CloudAlbumColor.textPrimary, style = CloudAlbumFont.bodyStrong)
        Text(
            "创建于 ${format.format(Date(share.createdAt * 1000L))} · ${if (share.deadlineTime > 0) "有效期至 " + format.format(Date(share.deadlineTime * 1000L)) else "永久有效"}" +
                " · ${if (share.joinSwitch.switchOn()) "允许加入" else "不可加入"}${if (share.approve.switchOn()) " · 需审核" else ""}",
            color = CloudAlbumColor.textSecondary, style = CloudAlbumFont.caption,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(CloudAlbumSpacing.lg)) {
            Text("发送到微信", modifier = Modifier.plainClickable(onClick = onShare), color = CloudAlbumColor.interactive, style = CloudAlbumFont.bodyStrong)
            Text("编辑", modifier = Modifier.plainClickable(onClick = onEdit), color = CloudAlbumColor.interactive, style = CloudAlbumFont.bodyStrong)
            Text("删除", modifier = Modifier.plainClickable(onClick = onDelete), color = CloudAlbumColor.danger, style = CloudAlbumFont.bodyStrong)
        }
    }
}

/**
 * Lists an album's share links. It loads them once per albumCode and offers send, edit and delete
 * per link plus delete-all. Deletes and edits call onMutated so the caller can refresh, and counts
 * flow back through onCountChange.
 */
@Composable
internal fun AlbumShareLinksSheet(
    session: SessionStore,
    albumCode: String,
    albumName: String,
    albumType: Int,
    coverImageUrl: String,
    onCountChange: (Int) -> Unit,
    onMutated: () -> Unit,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val toast = rememberToastState()
    val state = remember { mutableStateOf<LoadState<List<ApiShareListItem>>>(LoadState.Idle) }
    val isWorking = remember { mutableStateOf(false) }
    val editing = remember { mutableStateOf<ApiShareListItem?>(null) }
    val pendingDelete = remember { mutableStateOf<ApiShareListItem?>(null) }
    val confirmDeleteAll = remember { mutableStateOf(false) }
    // Re-keyed on albumCode, so opening the sheet for another album loads that album's links.
    LaunchedEffect(albumCode) { loadShareLinks(session, albumCode, onCountChange, toast, state) }

    BottomSheetContainer(onDismiss = onDismiss) {
        Column(modifier = Modifier.fillMaxWidth().fillMaxHeight(0.72f)) {
            Row(modifier = Modifier.fillMaxWidth().height(52.dp).padding(horizontal = CloudAlbumSpacing.md), verticalAlignment = Alignment.CenterVertically) {
                val list = (state.value as? LoadState.Loaded)?.value.orEmpty()
                // Delete-all is clickable only when a loaded list has entries and no other delete
                // is running.
                Text("全部删除", modifier = Modifier.plainClickable(list.isNotEmpty() && !isWorking.value) { confirmDeleteAll.value = true }, color = if (list.isEmpty()) CloudAlbumColor.textTertiary else CloudAlbumColor.danger, style = CloudAlbumFont.bodyStrong)
                Spacer(Modifier.weight(1f))
                Text("分享链接", color = CloudAlbumColor.textPrimary, style = CloudAlbumFont.heading)
                Spacer(Modifier.weight(1f))
                Text("完成", modifier = Modifier.plainClickable { onDismiss() }, color = CloudAlbumColor.textPrimary, style = CloudAlbumFont.bodyStrong)
            }
            // Only Loaded shows the list or the empty view; Failed shows a retry and every other
            // state shows loading.
            when (val current = state.value) {
                is LoadState.Loaded -> if (current.value.isEmpty()) EmptyStateView("暂无分享链接") else LazyColumn(
                    contentPadding = PaddingValues(CloudAlbumSpacing.lg),
                    verticalArrangement = Arrangement.spacedBy(CloudAlbumSpacing.sm),
                ) {
                    items(current.value.size) { ShareLinkItem(it, current, albumType, albumCode, albumName, scope, coverImageUrl, context, toast, editing, pendingDelete) }
                }
                is LoadState.Failed -> ErrorStateView("加载失败", current.message) { scope.launch { loadShareLinks(session, albumCode, onCountChange, toast, state) } }
                else -> LoadingStateView()
            }
            CloudAlbumToast(toast.message)
        }
    }

    // A pending share shows its confirm dialog; the dialog's dismiss clears it before the delete
    // runs.
    pendingDelete.value?.let { share ->
        AlbumConfirmDialog("删除分享链接", "删除后，该链接将无法再打开相册。", "删除", onDismiss = { pendingDelete.value = null }) {
            scope.launch { deleteShareLink(session, albumCode, share, onMutated, toast, isWorking, onCountChange, state) }
        }
    }
    if (confirmDeleteAll.value) {
        AlbumConfirmDialog("全部删除", "确定删除全部分享链接？", "删除", onDismiss = { confirmDeleteAll.value = false }) {
            // The list is read when the user confirms, so it holds the links shown at that moment.
            scope.launch { deleteAllShares((state.value as? LoadState.Loaded)?.value.orEmpty(), session, albumCode, onCountChange, onMutated, toast, isWorking, state) }
        }
    }
    // The edit dialog's states are remembered per share, so opening another share starts from that
    // share's values rather than the previous edits.
    editing.value?.let { share ->
        val role = remember(share) { mutableStateOf(InitialRole.entries.firstOrNull { it.apiValue == share.joinRole } ?: InitialRole.UPLOADER) }
        val allowJoin = remember(share) { mutableStateOf(share.joinSwitch.switchOn()) }
        val needApprove = remember(share) { mutableStateOf(share.approve.switchOn()) }
        val hasDeadline = remember(share) { mutableStateOf(share.deadlineTime > 0) }
        // A share without a deadline still gets a default 7 days ahead, used only if the user
        // turns a deadline on.
        val deadlineMillis = remember(share) { mutableStateOf(if (share.deadlineTime > 0) share.deadlineTime * 1000L else System.currentTimeMillis() + 7 * DAY_MILLIS) }
        val hasPassword = remember(share) { mutableStateOf(share.password.isNotEmpty()) }
        // Saving closes the dialog first, then sends the edit in the sheet's scope and updates the
        // list from the reply.
        AlertDialog(
            onDismissRequest = { editing.value = null },
            confirmButton = {
                TextButton(onClick = {
                    editing.value = null
                    scope.launch {
                        try {
                            val edited = CloudAlbumService.editShare(
                                session.token, albumCode, share.shareCode,
                                deadlineTime = if (hasDeadline.value) (deadlineMillis.value / 1000).toInt() else 0,
                                role = role.value.apiValue, joinSwitch = allowJoin.value.switchValue(),
                                approve = needApprove.value.switchValue(), passwordSwitch = hasPassword.value.switchValue(),
                            )
                            // The caller is told about the change before the list is updated
                            // locally.
                            onMutated()
                            toast.show("分享链接已更新")
                            // The reply may omit the share; the list is then read again.
                            val list = (state.value as? LoadState.Loaded)?.value
                            // The edited share replaces the entry with the same shareCode, so the
                            // list keeps its order without another request.
                            if (edited != null && list != null) state.value = LoadState.Loaded(list.map { if (it.shareCode == share.shareCode) edited else it })
                            else loadShareLinks(session, albumCode, onCountChange, toast, state)
                        } catch (e: Exception) {
                            toast.show(e.apiMessage("保存失败"))
                        }
                    }
                }) { Text("保存") }
            },
            dismissButton = { TextButton(onClick = { editing.value = null }) { Text("取消") } },
            title = { Text("编辑分享链接") },
            text = { ShareOptions(role, allowJoin, needApprove, hasDeadline, deadlineMillis, hasPassword) {} },
        )
    }
}

/**
 * Confirm closes the dialog before running onConfirm, so the callers' state that drives the dialog
 * is cleared first. Cancel or an outside tap only closes it.
 */
@Composable
internal fun AlbumConfirmDialog(title: String, text: String, confirmText: String, onDismiss: () -> Unit, onConfirm: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = { onDismiss(); onConfirm() }) { Text(confirmText, color = CloudAlbumColor.danger) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
        title = { Text(title) },
        text = { Text(text) },
    )
}
