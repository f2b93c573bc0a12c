// Stand-in for Android's documents provider behind the document picker: serves a picked file as a
// content document, with its display name (or none) and its bytes.
package device

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import java.io.File
import java.io.FileNotFoundException

class Documents : ContentProvider() {
    companion object {
        const val AUTHORITY = "device.documents"
        private val documents = mutableListOf<Pair<File, Boolean>>()

        /** The content URI of [file]; with [named] false the provider gives no display name. */
        fun add(file: File, named: Boolean = true): Uri {
            documents.add(file to named)
            return Uri.parse("content://$AUTHORITY/${documents.size - 1}/${Uri.encode(file.name)}")
        }
    }

    private fun document(uri: Uri) =
        uri.pathSegments.firstOrNull()?.toIntOrNull()?.let { documents.getOrNull(it) }
            ?: throw FileNotFoundException(uri.toString())

    override fun onCreate() = true

    /**
     * The projection is ignored and both columns always come back, while a provider normally
     * returns only the requested columns.
     */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        val (file, named) = document(uri)
        return MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply {
            addRow(arrayOf<Any?>(if (named) file.name else null, file.length()))
        }
    }

    /**
     * The mode is ignored and the file always opens read-only.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(document(uri).first, ParcelFileDescriptor.MODE_READ_ONLY)

    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0
}
