// STAND-IN for the device gallery (MediaStore) under Robolectric, not the real media provider: a ContentProvider
// registered for authority "media" that lists the photos/videos a test adds (content://media/<volume>/images|video/
// media[/id], .../file, .../downloads) and keeps what the app inserts and writes (insert + openOutputStream + update).
// Queries answer every projection column it knows and sort by the first ORDER BY term; selection is ignored.
// State is cleared whenever it is registered anew (each Robolectric test); reset() clears it too.
package com.qualazo.sharedcloudalbum.stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

object GalleryStub {
    class Item(val uri: Uri, val displayName: String, val mime: String, val relativePath: String, val file: File) {
        val bytes: ByteArray get() = file.readBytes()
    }

    internal class Row(val id: Long, val kind: String, val file: File, val saved: Boolean) {
        val values = LinkedHashMap<String, Any?>()
        val uri: Uri get() = Uri.parse("content://media/external/" + (if (kind == "downloads") "downloads/$id" else "$kind/media/$id"))
    }

    internal val rows = ArrayList<Row>()
    private var seq = 1000L

    fun install() {
        val cr = RuntimeEnvironment.getApplication().contentResolver
        if (cr.acquireContentProviderClient("media")?.also { it.close() } != null) return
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
            put("_display_name", displayName); put("mime_type", mime); put("date_taken", dateTaken)
            put("relative_path", "DCIM/Camera/"); put("bucket_display_name", "Camera")
        }
        return newRow(if (mime.startsWith("video")) "video" else "images", file, cv, false).uri
    }

    fun saved(): List<Item> = synchronized(rows) {
        rows.filter { it.saved }.map {
            Item(it.uri, it.values["_display_name"]?.toString().orEmpty(), it.values["mime_type"]?.toString().orEmpty(),
                it.values["relative_path"]?.toString().orEmpty(), it.file)
        }
    }

    internal fun newRow(kind: String, file: File, cv: ContentValues?, saved: Boolean): Row = synchronized(rows) {
        val r = Row(++seq, kind, file, saved)
        val now = System.currentTimeMillis()
        r.values.putAll(mapOf("_id" to r.id, "_display_name" to file.name, "mime_type" to "", "date_taken" to now,
            "date_added" to now / 1000, "date_modified" to now / 1000, "_size" to 0L, "width" to 0, "height" to 0,
            "duration" to 0, "orientation" to 0, "bucket_id" to 0, "bucket_display_name" to "", "relative_path" to "",
            "is_pending" to 0, "volume_name" to "external_primary"))
        cv?.keySet()?.forEach { r.values[it] = cv.get(it) }
        r.values["media_type"] = if (kind == "video") 3 else if (kind == "images") 1 else 0
        r.values["_data"] = file.absolutePath
        rows += r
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
            }.onEach { r -> r.values["_size"] = r.file.length() }
            val (col, dir) = (sort ?: "date_taken DESC").trim().split(',')[0].trim().split(Regex("\\s+")).let { it[0] to it.getOrNull(1) }
            val sorted = list.sortedWith { a, b ->
                val x = a.values[col]; val y = b.values[col]
                if (x is Number && y is Number) x.toDouble().compareTo(y.toDouble()) else x.toString().compareTo(y.toString())
            }.let { if (dir.equals("DESC", true)) it.reversed() else it }
            val cols = projection ?: list.firstOrNull()?.values?.keys?.toTypedArray() ?: arrayOf("_id")
            return MatrixCursor(cols).apply { sorted.forEach { r -> addRow(cols.map { r.values[it] }) } }
        }

        override fun insert(uri: Uri, values: ContentValues?): Uri {
            val name = values?.getAsString("_display_name") ?: "saved"
            val f = File.createTempFile("saved", "." + name.substringAfterLast('.', "bin")).apply { deleteOnExit() }
            return newRow(kind(uri).takeIf { it != "file" } ?: "images", f, values, true).uri
        }

        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?): Int {
            val r = row(uri) ?: return 0
            values?.keySet()?.forEach { r.values[it] = values.get(it) }
            return 1
        }

        override fun delete(uri: Uri, selection: String?, args: Array<out String>?): Int =
            synchronized(rows) { if (rows.removeAll { it.id == row(uri)?.id }) 1 else 0 }

        override fun getType(uri: Uri): String? = row(uri)?.values?.get("mime_type")?.toString()

        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
            val r = row(uri) ?: throw java.io.FileNotFoundException(uri.toString())
            return ParcelFileDescriptor.open(r.file, ParcelFileDescriptor.parseMode(mode))
        }
    }
}
