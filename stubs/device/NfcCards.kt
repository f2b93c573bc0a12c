// Stand-in for NFC cards and the other phone (devices): an in-memory card behind Android's own Tag,
// so that Ndef, MifareUltralight, MifareClassic and IsoDep run their real code against it through
// the tag service (INfcTag) that Android's NFC stack would give. A card keeps what is written to it.
package device

import android.nfc.INfcTag
import android.nfc.NdefMessage
import android.nfc.Tag
import android.nfc.TransceiveResult
import android.nfc.tech.MifareClassic
import android.nfc.tech.Ndef
import android.nfc.tech.NfcA
import android.nfc.tech.TagTechnology
import android.os.Bundle
import java.lang.reflect.Proxy
import org.robolectric.annotation.Implements

abstract class Card(private val id: ByteArray, private val sak: Short) {
    protected abstract val technologies: IntArray
    private var timeout = 0

    protected open fun extras(technology: Int): Bundle = Bundle()

    protected open fun transceive(data: ByteArray): ByteArray? = null

    protected open fun hasNdef() = false

    protected open fun readNdef(): NdefMessage? = null

    protected open fun writeNdef(message: NdefMessage): Int = -1

    /** The Tag that Android's NFC stack hands to the reader when this card is tapped. */
    fun tag(): Tag {
        // Connecting always succeeds and the card always counts as present, while a real card can
        // leave the field and fail.
        val service = Proxy.newProxyInstance(INfcTag::class.java.classLoader, arrayOf(INfcTag::class.java)) { _, method, args ->
            when (method.name) {
                "isTagUpToDate", "isPresent" -> true
                "connect", "reconnect" -> 0
                "resetTimeouts" -> null
                "setTimeout" -> 0.also { timeout = args[1] as Int }
                "getTimeout" -> timeout
                "isNdef" -> hasNdef()
                "ndefRead" -> readNdef()
                "ndefWrite" -> writeNdef(args[1] as NdefMessage)
                "transceive" -> transceive(args[1] as ByteArray)
                    ?.let { TransceiveResult(TransceiveResult.RESULT_SUCCESS, it) }
                    ?: TransceiveResult(TransceiveResult.RESULT_FAILURE, null)
                else -> throw UnsupportedOperationException("INfcTag.${method.name}")
            }
        } as INfcTag
        val techExtras = technologies.map { technology ->
            if (technology == TagTechnology.NFC_A) {
                Bundle().apply {
                    putShort(NfcA.EXTRA_SAK, sak)
                    putByteArray(NfcA.EXTRA_ATQA, byteArrayOf(0x44, 0x00))
                }
            } else {
                extras(technology)
            }
        }
        return Tag(id, technologies, techExtras.toTypedArray(), 1, 1L, service)
    }
}

/** An NDEF card (NFC Forum type 2), read-write or read-only. */
class NdefCard(private val writable: Boolean = true, private var message: NdefMessage? = null) :
    Card(byteArrayOf(0x04, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66), 0x00) {
    override val technologies = intArrayOf(TagTechnology.NFC_A, TagTechnology.NDEF)

    override fun extras(technology: Int) = Bundle().apply {
        putParcelable(Ndef.EXTRA_NDEF_MSG, message)
        putInt(Ndef.EXTRA_NDEF_MAXLENGTH, 868)
        putInt(Ndef.EXTRA_NDEF_CARDSTATE, if (writable) Ndef.NDEF_MODE_READ_WRITE else Ndef.NDEF_MODE_READ_ONLY)
        putInt(Ndef.EXTRA_NDEF_TYPE, Ndef.TYPE_2)
    }

    override fun hasNdef() = true

    override fun readNdef() = message

    override fun writeNdef(message: NdefMessage): Int {
        if (!writable) return -1
        this.message = message
        return 0
    }
}

/** A MIFARE Ultralight card with 4-byte pages (NTAG215 size); pages 0-3 hold its id and settings. */
class UltralightCard : Card(byteArrayOf(0x04, 0x21, 0x32, 0x43, 0x54, 0x65, 0x76), 0x00) {
    override val technologies = intArrayOf(TagTechnology.NFC_A, TagTechnology.MIFARE_ULTRALIGHT)
    /**
     * The pages start all zero, so pages 0 to 3 read as zeros rather than the serial number and
     * settings a real card holds there.
     */
    private val pages = Array(135) { ByteArray(4) }

    override fun transceive(data: ByteArray): ByteArray? {
        val page = data.getOrNull(1)?.toInt()?.and(0xff) ?: return null
        return when (data[0].toInt() and 0xff) {
            // A read running past the last page fails here, whereas a real Ultralight rolls over
            // to page 0.
            0x30 -> if (page + 3 < pages.size) (0 until 4).flatMap { pages[page + it].toList() }.toByteArray() else null
            0xA2 -> if (page in 4 until pages.size && data.size == 6) ByteArray(0).also { data.copyInto(pages[page], 0, 2) } else null
            else -> null
        }
    }
}

/** A MIFARE Classic 1K card: 16 sectors of 4 blocks, each sector opened by its key A or key B. */
class ClassicCard(keyA: ByteArray = MifareClassic.KEY_DEFAULT, keyB: ByteArray = MifareClassic.KEY_DEFAULT) :
    Card(byteArrayOf(0x5A, 0x1C, 0x3E, 0x77), 0x08) {
    override val technologies = intArrayOf(TagTechnology.NFC_A, TagTechnology.MIFARE_CLASSIC)
    private val blocks = Array(64) { ByteArray(16) }
    private var openSector = -1

    init {
        for (sector in 0 until 16) {
            keyA.copyInto(blocks[sector * 4 + 3], 0)
            keyB.copyInto(blocks[sector * 4 + 3], 10)
        }
    }

    override fun transceive(data: ByteArray): ByteArray? {
        val block = data.getOrNull(1)?.toInt()?.and(0xff)?.takeIf { it < blocks.size } ?: return null
        val trailer = blocks[block / 4 * 4 + 3]
        return when (data[0].toInt() and 0xff) {
            0x60, 0x61 -> {
                val keyAt = if (data[0].toInt() == 0x60) 0 else 10
                val key = data.copyOfRange(6, 12)
                // The key is matched directly against the trailer, while a real card runs a
                // cryptographic three-pass authentication.
                openSector = if (key.contentEquals(trailer.copyOfRange(keyAt, keyAt + 6))) block / 4 else -1
                if (openSector >= 0) ByteArray(0) else null
            }
            // Trailer blocks read back with their keys in the clear, whereas a real card never
            // returns key A.
            0x30 -> if (block / 4 == openSector) blocks[block].copyOf() else null
            // Writes ignore the access bits in the trailer, which a real card enforces.
            0xA0 -> if (block / 4 == openSector && block > 0 && data.size == 18) ByteArray(0).also { data.copyInto(blocks[block], 0, 2) } else null
            else -> null
        }
    }
}

/** The other phone: its IsoDep hands each command APDU to PayyerHostApduService, as Android does. */
class PhoneCard(private val nfcService: NfcService) : Card(byteArrayOf(0x08, 0x12, 0x34, 0x56), 0x20) {
    override val technologies = intArrayOf(TagTechnology.NFC_A, TagTechnology.ISO_DEP)

    override fun transceive(data: ByteArray): ByteArray? = nfcService.transceive(data)
}

/** Robolectric's own tag shadows fake connect() and transceive(); these let the real code run. */
@Implements(className = "android.nfc.tech.BasicTagTechnology", isInAndroidSdk = false)
class RealTagTechnology

@Implements(className = "android.nfc.tech.IsoDep")
class RealIsoDep
