/*
 * Tests the payyer/document_picker channel. A picked file is copied into the activity cache and
 * returned with its name and path, and the picker intent lists MIME types only for known
 * extensions. A second pick while one is open is busy, a cancel answers null, and a document with
 * no display name still gets the file's name.
 */
package com.example.finpay

import android.content.Intent
import host.Phone
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DocumentTest {
    private val phone = Phone()
    private val statement = File.createTempFile("statement", ".pdf").apply { writeText("%PDF-1.4 Payyer statement") }

    private fun pickDocument(vararg extensions: String) =
        phone.call("payyer/document_picker", "pickDocument", mapOf("allowed_extensions" to extensions.toList()))

    @Test
    fun pickedDocumentIsCopiedIntoTheCache() {
        val reply = pickDocument("pdf")
        phone.pick(statement)
        val picked = reply.value as Map<*, *>
        assertEquals(statement.name, picked["name"])
        val copy = File(picked["path"] as String)
        assertTrue(copy.path.startsWith(phone.activity.cacheDir.path))
        assertEquals("%PDF-1.4 Payyer statement", copy.readText())
    }

    @Test
    fun pickerAsksForTheMimeTypesOfKnownExtensions() {
        // Extensions match without regard to case or a leading dot, and duplicates collapse, while
        // an unknown one such as exe adds nothing: five extensions give three MIME types.
        pickDocument("PDF", ".png", "png", "webp", "exe")
        val picker = shadowOf(phone.activity).peekNextStartedActivityForResult().intent
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.action)
        assertArrayEquals(arrayOf("application/pdf", "image/png", "image/webp"), picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES))
    }

    @Test
    fun cancelBusyAndUnnamedDocuments() {
        val cancelled = pickDocument("pdf")
        assertEquals("document_picker_busy", pickDocument("pdf").errorCode)
        phone.pick(null)
        // A cancelled pick is still answered, with null rather than an error.
        assertTrue(cancelled.answered)
        assertNull(cancelled.value)
        val unnamed = pickDocument("pdf")
        phone.pick(statement, named = false)
        assertEquals(statement.name, (unnamed.value as Map<*, *>)["name"])
    }
}
