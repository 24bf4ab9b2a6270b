// Stand-in for Android's document picker: a ContentProvider that serves a local file as a document
// with a DISPLAY_NAME of its own, so that an import runs through Kb12Activity's own copy and naming.
package com.kb12.stubs

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import java.io.File

class PickerProvider : ContentProvider() {
    companion object {
        const val AUTHORITY = "com.kb12.stubs.picker"

        /** The document URI under which [file] is served as [displayName]. */
        fun document(file: File, displayName: String = file.name): Uri =
            Uri.Builder().scheme("content").authority(AUTHORITY)
                .appendPath(displayName).appendQueryParameter("file", file.absolutePath).build()
    }

    private fun file(uri: Uri) = File(uri.getQueryParameter("file")!!)

    override fun onCreate() = true

    override fun query(
        uri: Uri,
        projection: Array<String>?,
        selection: String?,
        selectionArgs: Array<String>?,
        sortOrder: String?,
    ): Cursor = MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE))
        .apply { addRow(arrayOf(uri.lastPathSegment, file(uri).length())) }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY)

    override fun getType(uri: Uri) = "application/gzip"

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0
}
