// STAND-IN for the device gallery (MediaStore) under Robolectric, not the real media provider: a ContentProvider
// registered for authority "media" that lists the photos/videos a test adds (content://media/<volume>/images|video/
// media[/id], .../file, .../downloads) and keeps what the app inserts and writes (insert + openOutputStream + update).
// openInputStream/openOutputStream work through Robolectric stream suppliers (no file descriptors).
// Queries answer every projection column it knows and sort by the first ORDER BY term; selection is ignored.
// State is cleared whenever it is registered anew (each Robolectric test); reset() clears it too.
package com.qualazo.sharedcloudalbum.stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.MediaStore
import android.provider.MediaStore.MediaColumns as M
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver

object GalleryStub {
    class Item(val uri: Uri, val displayName: String, val mime: String, val relativePath: String, val file: File) {
        val bytes: ByteArray get() = file.readBytes()
    }

    internal class Row(val id: Long, val kind: String, val file: File, val saved: Boolean) {
        val values = LinkedHashMap<String, Any?>()
        /**
         * Always built on the "external" volume, whatever volume the insert URI named, whereas
         * MediaStore answers on the volume the URI gave.
         */
        val uri: Uri get() = Uri.parse("content://media/external/" + (if (kind == "downloads") "downloads/$id" else "$kind/media/$id"))
    }

    internal val rows = ArrayList<Row>()
    private var seq = 1000L

    fun install() {
        if (ShadowContentResolver.getProvider(Uri.parse("content://media/external")) is Provider) return
        reset()
        Robolectric.setupContentProvider(Provider::class.java, "media")
    }

    fun reset() = synchronized(rows) { rows.clear() }

    fun addPhoto(bytes: ByteArray, displayName: String, dateTaken: Long = System.currentTimeMillis(), mime: String = "image/jpeg"): Uri {
        val f = File.createTempFile("gallery", "." + displayName.substringAfterLast('.', "bin")).apply { deleteOnExit(); writeBytes(bytes) }
        return addPhoto(f, displayName, dateTaken, mime)
    }

    fun addPhoto(file: File, displayName: String, dateTaken: Long = System.currentTimeMillis(), mime: String = "image/jpeg"): Uri {
        install()
        val cv = ContentValues().apply {
            put(M.DISPLAY_NAME, displayName); put(M.MIME_TYPE, mime); put(M.DATE_TAKEN, dateTaken)
            put(M.RELATIVE_PATH, "DCIM/Camera/"); put(M.BUCKET_DISPLAY_NAME, "Camera")
        }
        return newRow(if (mime.startsWith("video")) "video" else "images", file, cv, false).uri
    }

    fun saved(): List<Item> = synchronized(rows) {
        rows.filter { it.saved }.map {
            Item(it.uri, it.values[M.DISPLAY_NAME]?.toString().orEmpty(), it.values[M.MIME_TYPE]?.toString().orEmpty(),
                it.values[M.RELATIVE_PATH]?.toString().orEmpty(), it.file)
        }
    }

    internal fun newRow(kind: String, file: File, cv: ContentValues?, saved: Boolean): Row = synchronized(rows) {
        val r = Row(++seq, kind, file, saved)
        val now = System.currentTimeMillis()
        r.values.putAll(mapOf(M._ID to r.id, M.DISPLAY_NAME to file.name, M.MIME_TYPE to "", M.DATE_TAKEN to now,
            M.DATE_ADDED to now / 1000, M.DATE_MODIFIED to now / 1000, M.SIZE to 0L, M.WIDTH to 0, M.HEIGHT to 0,
            M.DURATION to 0, M.ORIENTATION to 0, M.BUCKET_ID to 0, M.BUCKET_DISPLAY_NAME to "", M.RELATIVE_PATH to "",
            M.IS_PENDING to 0, M.VOLUME_NAME to "external_primary"))
        cv?.keySet()?.forEach { r.values[it] = cv.get(it) }
        r.values[MediaStore.Files.FileColumns.MEDIA_TYPE] = if (kind == "video") 3 else if (kind == "images") 1 else 0
        r.values[M.DATA] = file.absolutePath
        rows += r
        // Streams go through Robolectric's static stream suppliers: ParcelFileDescriptor needs --add-opens on JDK 17.
        shadowOf(RuntimeEnvironment.getApplication().contentResolver).apply {
            registerInputStreamSupplier(r.uri) { FileInputStream(file) }
            registerOutputStreamSupplier(r.uri) { FileOutputStream(file) }
        }
        r
    }

    internal class Provider : ContentProvider() {
        override fun onCreate() = true

        private fun kind(uri: Uri) = uri.pathSegments.getOrNull(1) ?: "file"
        private fun row(uri: Uri) = synchronized(rows) { rows.firstOrNull { it.id == runCatching { ContentUris.parseId(uri) }.getOrDefault(-2L) } }

        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor {
            val one = row(uri)
            val list = synchronized(rows) {
                if (one != null) listOf(one) else rows.filter { kind(uri) == "file" || it.kind == kind(uri) }
            }.onEach { r -> r.values[M.SIZE] = r.file.length() }
            val (col, dir) = (sort ?: "${M.DATE_TAKEN} DESC").trim().split(',')[0].trim().split(Regex("\\s+")).let { it[0] to it.getOrNull(1) }
            val sorted = list.sortedWith { a, b ->
                val x = a.values[col]; val y = b.values[col]
                // A null value compares as the text "null" here, so nulls land among the strings,
                // unlike SQLite's ORDER BY, which puts NULL before every value when ascending.
                if (x is Number && y is Number) x.toDouble().compareTo(y.toDouble()) else x.toString().compareTo(y.toString())
            }.let { if (dir.equals("DESC", true)) it.reversed() else it }
            val cols = projection ?: list.firstOrNull()?.values?.keys?.toTypedArray() ?: arrayOf("_id")
            return MatrixCursor(cols).apply { sorted.forEach { r -> addRow(cols.map { r.values[it] }) } }
        }

        override fun insert(uri: Uri, values: ContentValues?): Uri {
            val name = values?.getAsString(M.DISPLAY_NAME) ?: "saved"
            val f = File.createTempFile("saved", "." + name.substringAfterLast('.', "bin")).apply { deleteOnExit() }
            return newRow(kind(uri).takeIf { it != "file" } ?: "images", f, values, true).uri
        }

        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?): Int {
            // Only an item URI ending in an id changes anything, and the selection is ignored;
            // MediaStore also applies a selection to a collection URI and updates every row it
            // matches.
            val r = row(uri) ?: return 0
            values?.keySet()?.forEach { r.values[it] = values.get(it) }
            return 1
        }

        /**
         * Deletes at most one row, found by id, and returns 0 for a collection URI whatever the
         * selection, where MediaStore deletes every matching row.
         */
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?): Int =
            row(uri)?.let { r -> synchronized(rows) { rows.remove(r) }; 1 } ?: 0

        override fun getType(uri: Uri): String? = row(uri)?.values?.get(M.MIME_TYPE)?.toString()
    }
}
