// Stand-in for Android's NFC service on the card-emulation side: binds PayyerHostApduService as
// Android does and hands it a reader's command APDUs through the service's messenger; the response
// APDU comes back at once or later through sendResponseApdu.
package device

import android.content.Intent
import android.nfc.cardemulation.HostApduService
import android.os.Bundle
import android.os.IMessenger
import android.os.Looper
import android.os.Message
import android.os.Messenger
import com.example.finpay.PayyerHostApduService
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class NfcService {
    private val service: PayyerHostApduService = Robolectric.buildService(PayyerHostApduService::class.java).create().get()
    private val binding = Messenger(service.onBind(Intent(HostApduService.SERVICE_INTERFACE)))
    private val responses = LinkedBlockingQueue<ByteArray>()
    private val replies = Messenger(object : IMessenger.Stub() {
        override fun send(message: Message) {
            if (message.what == HostApduService.MSG_RESPONSE_APDU) {
                message.data.getByteArray(HostApduService.KEY_DATA)?.let { responses.add(it) }
            }
        }
    })

    /** The reader's command; null when the service gives no answer in [limitMs] milliseconds. */
    fun transceive(command: ByteArray, limitMs: Long = 8000): ByteArray? {
        responses.clear()
        val message = Message.obtain(null, HostApduService.MSG_COMMAND_APDU)
        message.data = Bundle().apply { putByteArray(HostApduService.KEY_DATA, command) }
        message.replyTo = replies
        binding.send(message)
        if (Looper.myLooper() != Looper.getMainLooper()) return responses.poll(limitMs, TimeUnit.MILLISECONDS)
        val looper = shadowOf(Looper.getMainLooper())
        val until = System.currentTimeMillis() + limitMs
        while (responses.isEmpty() && System.currentTimeMillis() < until) {
            looper.idle()
            Thread.sleep(5)
        }
        return responses.poll()
    }

    /** The reader lets go of the phone. */
    fun deactivate() {
        binding.send(Message.obtain(null, HostApduService.MSG_DEACTIVATED, HostApduService.DEACTIVATION_LINK_LOSS, 0))
        shadowOf(Looper.getMainLooper()).idle()
    }
}

fun String.hexToBytes(): ByteArray = chunked(2).map { it.toInt(16).toByte() }.toByteArray()

fun ByteArray.toHex(): String = joinToString("") { "%02X".format(it) }
